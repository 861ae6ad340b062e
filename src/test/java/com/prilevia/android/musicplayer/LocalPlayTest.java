/*
 * Tests local playback under Robolectric by building byte-exact MP3, MP4 and PDF files, masking
 * them the way the stick format expects and appending a trailer that carries the vendor and a
 * uuid. Each test fills MainActivity's static playlist with playlistOf, sets up a version 7 main
 * screen with mainFor, and starts the player through the PLAYBACK_START step. It then asserts on
 * the views, the shadow MediaPlayer and the loader's demasked reads. MainActivity's static fields
 * carry state between the helpers and the activity under test. The after helper advances the main
 * looper so timers and posted work run.
 */
package com.prilevia.android.musicplayer;

import static com.prilevia.android.musicplayer.AppRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import host.Host;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LocalPlayTest {
    /**
     * Padded to 16 bytes in the trailer; its first char ('E', 0x45) also seeds every mask key
     * below.
     */
    static final String VENDOR = "ExampleVendor";
    /**
     * Thirteen chars, the length the trailer's id field has for a uuid. mainFor puts it in
     * allowedNames so files carrying it pass the check.
     */
    static final String UUID = "A1B2C3D4E5F60";
    /**
     * A fresh folder per test, used as the stick's root.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    AppRun app;

    @Before
    public void setUp() throws Exception {
        // AppRun wraps the "stick" folder. app.stick is where files are written, and app.doc and
        // app.tree are how MainActivity is pointed at them.
        app = new AppRun(temp.newFolder("stick"));
        // Every source the shadow player opens reports 60000 ms with no preparation delay, which
        // is why the tests expect mediaDuration 60 and "01:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    // The CPTK trailer: tag, vendor and agent XOR 0xE1, the file's uuid (13) or md5 (32), and the
    // length of all that.
    static byte[] trailer(String id) {
        // copyOf pads with zero bytes, so the 13-char vendor gets 3 zeros, and each of those is
        // written as 0xE1 after the XOR.
        byte[] vendor = Arrays.copyOf(VENDOR.getBytes(StandardCharsets.US_ASCII), 16);
        byte[] agent = "001".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("CPTK".getBytes(StandardCharsets.US_ASCII));
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of b ^ 0xE1.
        for (byte b : vendor) out.write(b ^ 0xE1);
        for (byte b : agent) out.write(b ^ 0xE1);
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        // Counts tag, vendor, agent and id but not the length field: 4+16+3+13 = 36 for a uuid, or
        // 4+16+3+32 = 55 for an md5.
        int length = out.size();
        // Big-endian 4-byte length, each write keeping the low byte, so 36 becomes 00 00 00 24 and
        // a uuid trailer is 40 bytes in all.
        for (int i = 3; i >= 0; i--) out.write(length >> (8 * i));
        return out.toByteArray();
    }

    /**
     * MPEG-1 layer III size 144 * 32000 / 44100 = 104.49, rounded down because the padding bit is
     * 0.
     */
    static final int FRAME = 104;

    // An MP3 of 32 kbps, 44.1 kHz frames of 104 bytes after an empty ID3 tag.
    static byte[] plainMp3(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An ID3v2.3 header whose size bytes are zero, so the first frame starts at offset 10,
        // where maskMp3 begins.
        out.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        for (int f = 0; f < frames; f++) {
            byte[] frame = new byte[FRAME];
            // FF FB is the sync for MPEG-1 layer III without CRC. 0x10 picks bitrate index 1 (32
            // kbps) at 44.1 kHz with no padding.
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x10; frame[3] = 0;
            // Byte 4 cycles through 0 to 0x2F, so neighbouring frames get different mask keys.
            frame[4] = (byte) (f % 0x30);
            // A body pattern that depends on the frame number, so a read from the wrong frame or
            // with the wrong key cannot match.
            for (int i = 5; i < frame.length; i++) frame[i] = (byte) ((i * 7 + f) % 0x40);
            out.writeBytes(frame);
        }
        return out.toByteArray();
    }

    // Masks each frame as the format does: its first 5 bytes stay, the rest XOR byte 4 ^ vendor[0].
    static byte[] maskMp3(byte[] plain, String id) {
        byte[] masked = plain.clone();
        // Steps only over whole 104-byte frames from offset 10; a trailing partial frame would be
        // copied unmasked.
        for (int start = 10; start + FRAME <= masked.length; start += FRAME) {
            // The key comes from the unmasked byte 4 so the reader can rebuild it. Frame 0 has
            // byte 4 = 0, which gives key 0x45, and frame 1 gives 0x44.
            int key = plain[start + 4] ^ VENDOR.charAt(0);
            for (int i = start + 5; i < start + FRAME; i++) masked[i] = (byte) (plain[i] ^ key);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(masked);
        out.writeBytes(trailer(id));
        return out.toByteArray();
    }

    // A version 7 stick whose licence check let these uuids play.
    MainActivity mainFor(String... allowed) {
        // mainAfterStart comes from AppRun and gives the main screen after its start-up at version
        // 7.
        MainActivity main = mainAfterStart(7);
        MainActivity.usbRootUri = app.tree;
        MainActivity.settings.deviceIdType = MainActivity.DeviceIdType.UUID;
        // allowedNames is static and addAll only appends, so this adds the ids without replacing
        // any that are already there.
        MainActivity.allowedNames.addAll(Arrays.asList(allowed));
        return main;
    }

    void playlistOf(String name, byte[] content) throws Exception {
        // Writes the stored bytes as they are. Masking, if any, is done by the caller.
        Files.write(new File(app.stick, name).toPath(), content);
        MainActivity.PlaylistItem item = new MainActivity.PlaylistItem();
        item.file = app.doc(name);
        MainActivity.playlist.add(item);
        // Appends the new entry's index, so entries play in the order added. The second file added
        // gets index 1, which is why one test sets currentIndex = 1.
        MainActivity.playOrder.add(MainActivity.playlist.size() - 1);
    }

    // Starts the player as MainActivity does and lets it play for two seconds.
    PlayLocal play(MainActivity main) {
        app.host.held.add(PdfActivity.class.getName());
        // runStep returns the activity the step started, which here is the player.
        return (PlayLocal) app.runStep(main, MainActivity.StartStep.PLAYBACK_START, Duration.ofSeconds(2));
    }

    static void after(Duration time) {
        // idleFor runs every main-looper task due within the given time and moves the clock on.
        // Duration.ZERO runs only what is already due, as after a seek.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void mp3PlaysDemaskedWithItsNameTimeAndCover() throws Exception {
        // 2308 frames of 1152 samples at 44.1 kHz last about 60.3 s. The stored file is 10 + 2308
        // * 104 = 240042 bytes before the trailer.
        byte[] plain = plainMp3(2308);
        playlistOf("song.mp3", maskMp3(plain, UUID));
        MainActivity main = mainFor(UUID);

        PlayLocal player = play(main);

        assertEquals(MainActivity.PlayState.PLAYING, MainActivity.playState);
        assertTrue(player.mp.isPlaying());
        assertEquals("song.mp3", player.panel.fileNameView.getText().toString());
        assertNotNull(player.panel.albumArtButton.getDrawable());
        assertEquals(60, MainActivity.mediaDuration);
        assertEquals("01:00", player.panel.durationView.getText().toString());
        assertEquals("00:01", player.panel.playedView.getText().toString());
        // The reads cover the tag and the start of frame 0, exactly frame 0, and spans that start
        // and end mid-frame and mid-file. The last one reads the final 700 audio bytes, so the
        // loader must demask from any offset.
        for (int[] read : new int[][]{{0, 100}, {10, FRAME}, {500, 1000}, {20000, 3000}, {plain.length - 700, 700}}) {
            byte[] got = new byte[read[1]];
            assertEquals(read[1], player.loader.readAt(read[0], got, 0, read[1]));
            assertArrayEquals(Arrays.copyOfRange(plain, read[0], read[0] + read[1]), got);
        }
        // A read that runs past the audio gets the trailer bytes unchanged after it, so 700 + 40 =
        // 740 bytes come back for the 1000 asked.
        byte[] tail = new byte[1000], end = concat(Arrays.copyOfRange(plain, plain.length - 700, plain.length), trailer(UUID));
        assertEquals(end.length, player.loader.readAt(plain.length - 700, tail, 0, 1000));
        assertArrayEquals(end, Arrays.copyOf(tail, end.length));
        // At the end of the stored file, readAt gives -1.
        assertEquals(-1, player.loader.readAt(plain.length - 700 + end.length, tail, 0, 1000));
    }

    @Test
    public void mp3WithoutATagOrOfMpeg2HasItsStartAndDuration() throws Exception {
        // plain is the frame data without the 10-byte tag, so its offset 0 is the first frame
        // header.
        byte[] tagged = plainMp3(2308), plain = Arrays.copyOfRange(tagged, 10, tagged.length);
        byte[] masked = maskMp3(tagged, UUID);
        // Masked with the tag in place and then cut, so the stored file starts directly with a
        // frame and the loader has to find the audio start without a tag.
        playlistOf("song.mp3", Arrays.copyOfRange(masked, 10, masked.length));
        MainActivity main = mainFor(UUID);
        PlayLocal player = play(main);

        assertEquals(60, MainActivity.mediaDuration);
        for (int[] read : new int[][]{{0, 100}, {500, 1000}}) {
            byte[] got = new byte[read[1]];
            assertEquals(read[1], player.loader.readAt(read[0], got, 0, read[1]));
            assertArrayEquals(Arrays.copyOfRange(plain, read[0], read[0] + read[1]), got);
        }
        // Going home and confirming ends the first playback before the second file starts.
        player.panel.homeButton.performClick();
        press(AlertDialog.BUTTON_POSITIVE);

        // MPEG-2 layer III at 8 kbps and 22.05 kHz: frames of 26 bytes
        ByteArrayOutputStream mpeg2 = new ByteArrayOutputStream();
        mpeg2.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        // MPEG-2 layer III frames: FF F3 gives MPEG-2 without CRC, and 0x10 means 8 kbps at 22.05
        // kHz. The size is 72 * 8000 / 22050, rounded down to 26. The bodies are zero and not
        // masked. 2308 frames of 576 samples again last about 60.3 s.
        for (int f = 0; f < 2308; f++) mpeg2.writeBytes(Arrays.copyOf(new byte[]{(byte) 0xFF, (byte) 0xF3, 0x10, 0}, 26));
        playlistOf("low.mp3", concat(mpeg2.toByteArray(), trailer(UUID)));
        MainActivity.currentIndex = 1;
        play(main);
        assertEquals(60, MainActivity.mediaDuration);
    }

    static String result(Activity screen) {
        // Reads the PLAYSTATE extra the activity put in its result intent.
        return Shadows.shadowOf(screen).getResultIntent().getStringExtra("PLAYSTATE");
    }

    @Test
    public void controlsPlayPauseSeekSpeedVolumeAndStopAskFirst() throws Exception {
        android.media.AudioManager audio = (android.media.AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
        // Volume 50 on a scale of 100, so the key and bar steps below read as plain numbers.
        Shadows.shadowOf(audio).setStreamMaxVolume(100);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 50, 0);
        playlistOf("song.mp3", maskMp3(plainMp3(2308), UUID));
        MainActivity main = mainFor(UUID);
        // Under repeat ONE the next button starts disabled. One click on repeat moves to DIR,
        // which enables next and previous.
        MainActivity.repeatMode = MainActivity.RepeatMode.ONE;
        PlayLocal player = play(main);
        ControlPanel panel = player.panel;
        assertFalse(panel.nextButton.isEnabled());
        panel.repeatButton.performClick();
        assertEquals(MainActivity.RepeatMode.DIR, MainActivity.repeatMode);
        assertTrue(panel.nextButton.isEnabled() && panel.previousButton.isEnabled());

        panel.playButton.performClick();
        assertEquals(MainActivity.PlayState.PAUSE, MainActivity.playState);
        assertTrue(!player.mp.isPlaying());
        panel.playButton.performClick();
        assertTrue(player.mp.isPlaying());

        // The result of 16000 and then 1000 puts the forward and back jumps at 15 s each way, from
        // about 1 s into playback, within the 100 ms tolerance.
        panel.forwardButton.performClick();
        after(Duration.ZERO);
        assertEquals(16000, player.mp.getCurrentPosition(), 100);
        panel.backwardButton.performClick();
        after(Duration.ZERO);
        assertEquals(1000, player.mp.getCurrentPosition(), 100);
        // Seek bar progress is a percentage of the duration: 50 of 60000 ms is 30000.
        Shadows.shadowOf(panel.playBar).getOnSeekBarChangeListener().onProgressChanged(panel.playBar, 50, true);
        after(Duration.ZERO);
        assertEquals(30000, player.mp.getCurrentPosition(), 100);
        panel.playButton.performClick();
        // Seeking while paused leaves the state at PAUSE and the activity open, even after 2 s.
        Shadows.shadowOf(panel.playBar).getOnSeekBarChangeListener().onProgressChanged(panel.playBar, 25, true);
        after(Duration.ofSeconds(2));
        assertEquals(MainActivity.PlayState.PAUSE, MainActivity.playState);
        assertFalse(player.isFinishing());
        panel.playButton.performClick();
        assertTrue(player.mp.isPlaying());

        // The order each click of the speed button steps through; the sixth click returns to 1.0.
        float[] speeds = {1.2f, 1.5f, 2.0f, 0.5f, 0.8f, 1.0f};
        for (float speed : speeds) {
            panel.speedButton.performClick();
            assertEquals(speed, player.mp.getPlaybackParams().getSpeed(), 0.001);
        }

        // Volume up moves 50 to 55, a step of 5 on this scale.
        player.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(55, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        Shadows.shadowOf(panel.volumeBar).getOnSeekBarChangeListener().onProgressChanged(panel.volumeBar, 30, true);
        assertEquals(30, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        // The first click mutes to 0, and the second restores the 30 set by the bar.
        panel.soundButton.performClick();
        assertEquals(0, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        panel.soundButton.performClick();
        assertEquals(30, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

        // Next asks first and pauses while the dialog is open. Answering negative resumes
        // playback.
        panel.nextButton.performClick();
        assertEquals("Playback stop?", dialog().getMessage().toString());
        assertEquals(MainActivity.PlayState.PAUSE, MainActivity.playState);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(player.mp.isPlaying());
        panel.previousButton.performClick();
        // Confirming previous finishes the player with "PREVIOUS" as its result.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(player.isFinishing());
        assertEquals("PREVIOUS", result(player));
        // A recorder that appears after the player has finished shows no dialog during the next 4
        // s.
        installRecorder();
        after(Duration.ofSeconds(4));
        assertFalse(Host.dialogShowing());
    }

    @Test
    public void backWhileLoadingAsksThenLeavesHome() throws Exception {
        playlistOf("song.mp3", maskMp3(plainMp3(2308), UUID));
        MainActivity main = mainFor(UUID);
        // With PlayLocal in held, the test builds the player by hand from the intent MainActivity
        // started, so Back can be pressed before playback is running.
        app.host.held.add(PlayLocal.class.getName());
        app.runStep(main, MainActivity.StartStep.PLAYBACK_START);
        Activity player = org.robolectric.Robolectric.buildActivity(PlayLocal.class, Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Host.showSurfaces(player.getWindow().getDecorView());

        // Back is answered positive, and after 1 s the result is HOME.
        player.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        press(AlertDialog.BUTTON_POSITIVE);
        after(Duration.ofSeconds(1));
        assertEquals("HOME", result(player));
    }

    @Test
    public void subtitlesShowEachCueAtItsTimeThenTurnOff() throws Exception {
        playlistOf("song.mp3", maskMp3(plainMp3(2308), UUID));
        // Two cues at 1 to 3 s and 4 to 6 s.
        StringBuilder srt = new StringBuilder("1\n00:00:01,000 --> 00:00:03,000\nHello\n\n2\n00:00:04,000 --> 00:00:06,000\nWorld\n");
        // 118 more cues of 300 ms, one every 400 ms from 7000 ms. Cue k runs from 7000 + 400k, so
        // the last one (k = 117) would be 53800 to 54100 ms.
        for (int k = 0; k < 118; k++)
            srt.append(String.format("\n%d\n00:00:%02d,%03d --> 00:00:%02d,%03d\n%s\n", k + 3, (7000 + k * 400) / 1000, (7000 + k * 400) % 1000,
                    (7300 + k * 400) / 1000, (7300 + k * 400) % 1000, k == 117 ? "Last" : "Cue " + k));
        // Stretches the last cue to 58000 ms so it is still showing when the test samples it.
        write(app.stick, "song.en.srt", srt.toString().replace("00:00:53,800 --> 00:00:54,100", "00:00:53,800 --> 00:00:58,000"));
        MainActivity.SubtitleInfo english = new MainActivity.SubtitleInfo();
        english.file = app.doc("song.en.srt");
        english.language = "en";
        MainActivity.playlist.get(0).subtitles.add(english);
        MainActivity main = mainFor(UUID);
        PlayLocal player = play(main);

        // About 2 s into playback, inside the first cue's 1 to 3 s.
        assertEquals("Hello", player.subtitleView.getText().toString());
        // While subtitles are on, the file name carries the subtitle's language and extension in
        // the brackets.
        assertEquals("song.mp3【en.srt】", player.panel.fileNameView.getText().toString());
        player.panel.ccButton.performClick();
        assertEquals("", player.subtitleView.getText().toString());
        assertEquals("song.mp3", player.panel.fileNameView.getText().toString());
        // A configuration change keeps subtitles off, so the name stays without the brackets.
        player.onConfigurationChanged(player.getResources().getConfiguration());
        assertEquals("song.mp3", player.panel.fileNameView.getText().toString());
        player.panel.ccButton.performClick();
        after(Duration.ofSeconds(3));
        // About 2 + 3 = 5 s falls inside the second cue's 4 to 6 s.
        assertEquals("World", player.subtitleView.getText().toString());
        player.panel.playButton.performClick();
        after(Duration.ofSeconds(1));
        player.panel.playButton.performClick();
        // With the 1 s spent paused, 50 more seconds land near 55 s, inside the stretched 53.8 to
        // 58 s cue.
        after(Duration.ofSeconds(50));
        assertEquals("Last", player.subtitleView.getText().toString());

        player.panel.homeButton.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        after(Duration.ofMillis(200));
        assertEquals("HOME", result(player));
    }

    @Test
    public void leavingPartWayIsResumedWhenTheUserAsks() throws Exception {
        playlistOf("song.mp3", maskMp3(plainMp3(2308), UUID));
        MainActivity main = mainFor(UUID);
        PlayLocal player = play(main);
        // 50 percent of 60000 ms, so the exit happens about 30 s in.
        Shadows.shadowOf(player.panel.playBar).getOnSeekBarChangeListener().onProgressChanged(player.panel.playBar, 50, true);
        after(Duration.ofSeconds(1));
        player.panel.homeButton.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("HOME", result(player));

        // Running the step again with zero time stops at the resume prompt, which a part-way exit
        // leads to.
        PlayLocal again = (PlayLocal) app.runStep(main, MainActivity.StartStep.PLAYBACK_START, Duration.ZERO);
        assertEquals("Play from the last memory point?", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Host.showSurfaces(again.getWindow().getDecorView());
        app.host.settle(again, Duration.ofSeconds(1));
        // Accepting the prompt resumes from at least the 30 s where playback was left.
        assertTrue(again.mp.getCurrentPosition() >= 30000);
    }

    @Test
    public void watermarkShowsTheUserIdAndMovesOnItsTimer() throws Exception {
        playlistOf("song.mp3", maskMp3(plainMp3(2308), UUID));
        MainActivity main = mainFor(UUID);
        PlayLocal player = play(main);
        android.widget.TextView mark = player.findViewById(R.id.watermarktext);
        // The text watermark shows SERIAL from AppRun.
        assertEquals(SERIAL, mark.getText().toString());

        after(Duration.ofSeconds(9));
        assertEquals(android.view.View.VISIBLE, mark.getVisibility());
        // Padding is read while the mark is visible, after 9 s. Five seconds later it is gone, and
        // a non-zero offset shows it was placed away from the corner.
        int top = mark.getPaddingTop(), left = mark.getPaddingLeft();
        after(Duration.ofSeconds(5));
        assertEquals(android.view.View.GONE, mark.getVisibility());
        assertTrue(top > 0 || left > 0);

        image(app.stick, "Media/watermark.png");
        // With watermarkDoc set, the next start shows the image at R.id.watermarkicon.
        MainActivity.watermarkDoc = app.doc("Media/watermark.png");
        player.panel.homeButton.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        PlayLocal again = play(main);
        // Declines the prompt that follows the part-way exit just before.
        press(AlertDialog.BUTTON_NEGATIVE);
        android.widget.ImageView icon = again.findViewById(R.id.watermarkicon);
        assertEquals(8, icon.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void unencryptedFileReturnsNotEncrypted() throws Exception {
        // 100 plain frames with no trailer and no masking.
        playlistOf("plain.mp3", plainMp3(100));
        MainActivity main = mainFor(UUID);
        app.host.held.add(PlayLocal.class.getName());
        Activity player = app.host.settle(app.runStep(main, MainActivity.StartStep.PLAYBACK_START), Duration.ZERO);
        // PlayLocal is held, so the player is built by hand from the intent MainActivity started.
        player = org.robolectric.Robolectric.buildActivity(PlayLocal.class, Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();

        assertTrue(player.isFinishing());
        // A file with no trailer is rejected at once, with RESULT_CANCELED and NOTENCRYPTED.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(player).getResultCode());
        assertEquals("NOTENCRYPTED", result(player));
    }

    @Test
    public void fileOfAnotherUuidIsNotAuthenticatedAndGoesHome() throws Exception {
        // Thirteen chars like a uuid, but not in allowedNames, so the trailer check fails.
        playlistOf("song.mp3", maskMp3(plainMp3(2308), "ZZZZZZZZZZZZZ"));
        MainActivity main = mainFor(UUID);
        PlayLocal player = play(main);
        // The rejection dialog is up within 3 s of starting.
        after(Duration.ofSeconds(3));

        assertEquals("MP3 is not authenticated!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("HOME", result(player));
    }

    @Test
    public void recorderInstalledDuringPlaybackPausesAndEndsWithError() throws Exception {
        playlistOf("song.mp3", maskMp3(plainMp3(2308), UUID));
        MainActivity main = mainFor(UUID);
        PlayLocal player = play(main);
        // A recorder appearing during playback is noticed within 4 s. Playback pauses and the
        // dialog lists it.
        installRecorder();
        after(Duration.ofSeconds(4));

        assertEquals(MainActivity.PlayState.PAUSE, MainActivity.playState);
        assertEquals("(1) Screen Recorder\r\n", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming that dialog ends with RESULT_FIRST_USER and ERROR, unlike the RESULT_CANCELED
        // of an unmasked file.
        assertEquals(Activity.RESULT_FIRST_USER, Shadows.shadowOf(player).getResultCode());
        assertEquals("ERROR", result(player));
    }

    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.writeBytes(part);
        // An ISO BMFF box: a 4-byte size that counts the 8-byte header, the 4-char type, then the
        // body. ByteBuffer writes big-endian by default.
        java.nio.ByteBuffer box = java.nio.ByteBuffer.allocate(8 + body.size());
        box.putInt(8 + body.size()).put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray());
        return box.array();
    }

    static byte[] ints(int... values) {
        // Each value becomes 4 big-endian bytes, the field width the boxes below use.
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(4 * values.length);
        for (int v : values) buffer.putInt(v);
        return buffer.array();
    }

    // One track's boxes: every sample in its own chunk at the given offsets.
    static byte[] track(String handler, int size, int[] offsets) {
        int[] sizes = new int[offsets.length];
        Arrays.fill(sizes, size);
        // stts holds one entry (N samples of delta 1), and stsc puts 1 sample in each chunk. stsz
        // with sample size 0 is followed by a size per sample, and stco lists each chunk's offset
        // into the file.
        byte[] stbl = box("stbl", box("stts", ints(0, 1, offsets.length, 1)), box("stsc", ints(0, 1, 1, 1, 1)),
                box("stsz", ints(0, 0, offsets.length), ints(sizes)), box("stco", ints(0, offsets.length), ints(offsets)));
        // tkhd version 0 has an 84-byte body. mdhd gives timescale 1000 and duration 60000, which
        // is 60 s. hdlr holds version and flags, pre_defined, the handler type, then 12 reserved
        // bytes and an empty name.
        return box("trak", box("tkhd", new byte[84]), box("mdia", box("mdhd", ints(0, 0, 0, 1000, 60000, 0)),
                box("hdlr", ints(0, 0), handler.getBytes(StandardCharsets.US_ASCII), new byte[13]), box("minf", stbl)));
    }

    /**
     * 30 video samples of 200 bytes and 30 sound samples of 100 bytes, so mdat holds 9000 sample
     * bytes.
     */
    static final int SAMPLES = 30, VIDEO = 200, SOUND = 100;

    static byte[] plainMp4() {
        return plainMp4(SAMPLES, VIDEO, SOUND);
    }

    // A plain MP4: ftyp, mdat with video and sound samples one after the other, then moov.
    static byte[] plainMp4(int SAMPLES, int VIDEO, int SOUND) {
        // ftyp is 8 + 4 + 4 = 16 bytes, and mdat's header adds 8, so the samples start at 24.
        int mdatStart = 16 + 8;
        int[] video = new int[SAMPLES], sound = new int[SAMPLES];
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int i = 0; i < SAMPLES; i++) {
            // Samples alternate video then sound: video[0] = 24, sound[0] = 224, video[1] = 324.
            video[i] = mdatStart + samples.size();
            for (int b = 0; b < VIDEO; b++) samples.write((b * 3 + i) % 0x70);
            sound[i] = mdatStart + samples.size();
            for (int b = 0; b < SOUND; b++) samples.write((b * 5 + i) % 0x70);
        }
        // mvhd version 0: version and flags, two times, timescale 1000 and duration 60000, then 80
        // bytes of the remaining fields.
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, 60000), new byte[80]);
        return concat(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0)), box("mdat", samples.toByteArray()),
                box("moov", mvhd, track("vide", VIDEO, video), track("soun", SOUND, sound)));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    // Masks each sample: its first 5 bytes stay, the rest XOR byte 4 ^ vendor[0]; then the trailer.
    static byte[] maskMp4(byte[] plain, String id) {
        return maskMp4(plain, id, SAMPLES, VIDEO, SOUND);
    }

    static byte[] maskMp4(byte[] plain, String id, int SAMPLES, int VIDEO, int SOUND) {
        byte[] masked = plain.clone();
        // 24 is where plainMp4 puts the first sample. ftyp, the mdat header and moov are left
        // unmasked.
        int start = 24;
        for (int i = 0; i < SAMPLES * 2; i++) {
            // Follows plainMp4's order, with video on even steps and sound on odd ones.
            int size = i % 2 == 0 ? VIDEO : SOUND;
            // Sample 0's byte 4 is (4 * 3 + 0) % 0x70 = 12, so its key is 12 ^ 0x45 = 0x49.
            int key = plain[start + 4] ^ VENDOR.charAt(0);
            for (int b = start + 5; b < start + size; b++) masked[b] = (byte) (plain[b] ^ key);
            start += size;
        }
        return concat(masked, trailer(id));
    }

    @Test
    public void mp4PlaysDemaskedAtAnyPosition() throws Exception {
        byte[] plain = plainMp4();
        playlistOf("movie.mp4", maskMp4(plain, UUID));
        MainActivity main = mainFor(UUID);
        PlayLocal player = play(main);

        assertTrue(player.mp.isPlaying());
        assertEquals("movie.mp4", player.panel.fileNameView.getText().toString());
        assertEquals(60, MainActivity.mediaDuration);
        // The reads cover ftyp with the mdat header and the start of sample 0, exactly sample 0, a
        // span across the video/sound boundary at 224, a span deep in mdat, and the last 500
        // bytes, which lie in moov.
        for (int[] read : new int[][]{{0, 64}, {24, 200}, {100, 350}, {1000, 2500}, {plain.length - 500, 500}}) {
            byte[] got = new byte[read[1]];
            assertEquals(read[1], player.loader.readAt(read[0], got, 0, read[1]));
            assertArrayEquals("at " + read[0], Arrays.copyOfRange(plain, read[0], read[0] + read[1]), got);
        }
        // As with the MP3, a read past the media gets the 40-byte trailer unchanged, and the count
        // is 500 + 40.
        byte[] tail = new byte[1000], end = concat(Arrays.copyOfRange(plain, plain.length - 500, plain.length), trailer(UUID));
        assertEquals(end.length, player.loader.readAt(plain.length - 500, tail, 0, 1000));
        assertArrayEquals(end, Arrays.copyOf(tail, end.length));
    }

    // A PDF is masked whole with vendor[0] ^ 0xE1, then the trailer follows.
    static byte[] maskPdf(byte[] plain, String id) {
        byte[] masked = plain.clone();
        // One key for every byte: 0x45 ^ 0xE1 = 0xA4.
        for (int i = 0; i < masked.length; i++) masked[i] ^= VENDOR.charAt(0) ^ 0xE1;
        return concat(masked, trailer(id));
    }

    PdfActivity openPdf(byte[] stored) throws Exception {
        playlistOf("book.pdf", stored);
        MainActivity main = mainFor(UUID);
        // The step starts PdfActivity, and the two seconds let it begin its copy.
        PdfActivity pdf = (PdfActivity) app.runStep(main, MainActivity.StartStep.PLAYBACK_START, Duration.ofSeconds(2));
        com.github.barteksc.pdfviewer.PDFView view = pdf.findViewById(R.id.pdfView);
        app.settleUntil(pdf, () -> view.documentUri != null || Host.dialogShowing()); // the copy runs on its own thread
        return pdf;
    }

    @Test
    public void allowedPdfIsDecryptedToTheCacheAndShown() throws Exception {
        byte[] plain = new byte[600 * 1024];
        // The byte pattern repeats only every 256 bytes, and the 600 KiB size makes the copy span
        // many buffers.
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 31);
        PdfActivity pdf = openPdf(maskPdf(plain, UUID));

        com.github.barteksc.pdfviewer.PDFView view = pdf.findViewById(R.id.pdfView);
        // The viewer is given the activity's cached copy and opens on page 0 with 10 spacing.
        assertEquals(pdf.fileUri, view.documentUri);
        assertEquals(0, view.defaultPage);
        assertEquals(10, view.spacing);
        byte[] shown = Files.readAllBytes(new File(pdf.fileUri.getPath()).toPath());
        // Only the first plain.length bytes of the copy are compared, so what lies past them is
        // not checked.
        assertArrayEquals(plain, Arrays.copyOf(shown, plain.length));
        assertEquals(SERIAL, ((android.widget.TextView) pdf.findViewById(R.id.watermark)).getText().toString());

        pdf.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // Back asks before stopping, as it does in the audio player.
        assertEquals("Playback stop?", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(pdf.isFinishing());

        File copy = new File(pdf.fileUri.getPath());
        copy.delete();
        write(copy.getParentFile(), "tmp.pdf/held", "a folder where the copy goes"); // the copy cannot be written
        // The same bytes now fail while the copy is written, which shows "File error!" and
        // finishes with HOME.
        PdfActivity failed = openPdf(maskPdf(plain, UUID));
        assertEquals("File error!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(failed.isFinishing());
        assertEquals("HOME", Shadows.shadowOf(failed).getResultIntent().getStringExtra("PLAYSTATE"));
    }

    @Test
    public void pdfOfAnotherUuidIsNotAllowed() throws Exception {
        // 1000 zero bytes with a trailer whose id is not in allowedNames.
        PdfActivity pdf = openPdf(maskPdf(new byte[1000], "ZZZZZZZZZZZZZ"));

        assertEquals("Not allowed PDF file!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(pdf.isFinishing());
    }
}
