/*
 * Runs streamed playback in PlayHttp under Robolectric for a version 16 setup, with masked media
 * served from the files folder of a local VendorServer. entry puts one file on the server and
 * makes it the only catalog entry and play-order item. main prepares MainActivity with UUID device
 * ids and UUID allowed, and stream runs PLAYBACK_START and waits until the MediaPlayer plays.
 * readsPlain then reads through PlayHttp.playbackController at chosen offsets, including ones that
 * cross 1 MiB block edges, and compares the bytes with the unmasked original. The tests also cover
 * the controls, subtitles, the online device check and refusals that end playback.
 */
package com.prilevia.android.musicplayer;

import static com.prilevia.android.musicplayer.AppRun.*;
import static com.prilevia.android.musicplayer.LocalPlayTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import host.Host;
import host.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    /**
     * The address of the served files folder; catalog entries and subtitle URLs are built on it.
     */
    static final String FILES = "http://127.0.0.1:18080/files/";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    AppRun app;
    VendorServer server;
    File served;

    @Before
    public void setUp() throws Exception {
        app = new AppRun(temp.newFolder("stick"));
        served = temp.newFolder("server");
        // The folder must exist before entry writes files into it.
        new File(served, "files").mkdirs();
        server = new VendorServer(served);
        // By default every source reports a 600000 ms duration and no prepare delay;
        // controlsWorkAndSeekingWaitsForTheBuffer sets a longer one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Version 16 after its catalog: this file is the one entry, and its uuid is allowed.
    MainActivity.MediaFileInfo entry(String name, byte[] stored) throws Exception {
        Files.write(new File(served, "files/" + name).toPath(), stored);
        MainActivity.MediaFileInfo info = new MainActivity.MediaFileInfo();
        info.filePath = FILES + name;
        info.fileSize = stored.length;
        MainActivity.mediaFiles.add(info);
        // Index 0 is this entry only while mediaFiles started empty, as it does after resetApp.
        MainActivity.playOrder.add(0);
        return info;
    }

    MainActivity main() {
        MainActivity main = mainAfterStart(16);
        // UUID ids with UUID allowed let a file whose trailer was made for UUID pass the check.
        MainActivity.settings.deviceIdType = MainActivity.DeviceIdType.UUID;
        MainActivity.allowedNames.add(UUID);
        return main;
    }

    // Starts streaming as MainActivity does and waits until the player runs.
    PlayHttp stream(MainActivity main) {
        // Passes runStep a one-second duration, and PLAYBACK_START leaves the PlayHttp screen on
        // top.
        PlayHttp player = (PlayHttp) app.runStep(main, MainActivity.StartStep.PLAYBACK_START, Duration.ofSeconds(1));
        // Playback starts after the first data arrives, so the looper is run until the player is
        // playing.
        app.settleUntil(player, () -> player.mediaPlayer != null && player.mediaPlayer.isPlaying());
        return player;
    }

    /**
     * Each pair is {offset, length}: readAt must return the full length, and the bytes must equal
     * the original at that offset; a failure names the offset.
     */
    static void readsPlain(byte[] plain, int[][] reads) {
        for (int[] read : reads) {
            byte[] got = new byte[read[1]];
            assertEquals(read[1], PlayHttp.playbackController.readAt(read[0], got, 0, read[1]));
            assertArrayEquals("at " + read[0], Arrays.copyOfRange(plain, read[0], read[0] + read[1]), got);
        }
    }

    @Test
    public void mp3AndMp4StreamDemaskedAndPlay() throws Exception {
        MainActivity.appOptions.onlineCheck = false;
        byte[] plain = plainMp3(22000);
        entry("song.mp3", maskMp3(plain, UUID));
        PlayHttp player = stream(main());

        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(100, player.loadingPercent);
        // The duration is in whole seconds at 32 kbps, which is 4000 bytes a second, worked out
        // from the plain length plus 40 and less 10.
        assertEquals((plain.length + 40 - 10) * 8 / 32000, MainActivity.mediaDuration);
        assertEquals("song.mp3", player.controls.fileNameView.getText().toString());
        // 1048000 plus 3000 crosses the 1 MiB mark at 1048576, and the last read ends exactly at
        // the end of the plain bytes.
        readsPlain(plain, new int[][]{{0, 100}, {10, FRAME}, {500, 1000}, {1048000, 3000}, {2000000, 100000}, {plain.length - 700, 700}});
        // A read starting at getSize returns -1, the end of the stream.
        assertEquals(-1, PlayHttp.playbackController.readAt(PlayHttp.playbackController.getSize(), new byte[10], 0, 10));

        // Each part begins from a reset, and onlineCheck is turned off again after it.
        AppRun.resetApp();
        MainActivity.appOptions.onlineCheck = false;
        byte[] movie = plainMp4(60, 20000, 5000);
        // maskMp4 gets the same sample layout as plainMp4, so the mask falls on the same samples.
        entry("movie.mp4", maskMp4(movie, UUID, 60, 20000, 5000));
        player = stream(main());
        assertTrue(player.mediaPlayer.isPlaying());
        readsPlain(movie, new int[][]{{0, 64}, {24, 200}, {100, 350}, {1000, 25000}, {1040000, 20000}, {movie.length - 500, 500}});

        // MPEG-2 layer III at 8 kbps without an ID3 tag: frames of 26 bytes, each masked after its
        // fifth byte with 'E' (byte 4 is 0)
        AppRun.resetApp();
        MainActivity.appOptions.onlineCheck = false;
        byte[] low = new byte[26 * 50000], lowMasked = new byte[low.length];
        for (int f = 0; f < low.length; f += 26) {
            System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xF3, 0x10, 0}, 0, low, f, 4);
            System.arraycopy(low, f, lowMasked, f, 5);
            // The plain bytes after the header and byte 4 are all zero, so each masked byte is 0 ^
            // 0 ^ 'E', which is 'E', the same rule the sound samples below use.
            Arrays.fill(lowMasked, f + 5, f + 26, (byte) 'E');
        }
        MainActivity.MediaFileInfo lowInfo = entry("low.mp3", concat(lowMasked, trailer(UUID)));
        // The subtitle file is exactly 40 bytes long, which is the size given below.
        Files.write(new File(served, "files/low.fr.French.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nBonjour\n".getBytes());
        MainActivity.SubtitleInfo french = new MainActivity.SubtitleInfo();
        french.url = FILES + "low.fr.French.srt";
        french.size = 40;
        lowInfo.subtitles.add(french);
        player = stream(main());
        // 8 kbps is 1000 bytes a second: (1300000 + 40) / 1000 gives 1300 seconds.
        assertEquals((low.length + 40) / 1000, MainActivity.mediaDuration);
        // The title adds the subtitle label in 【】: French.srt here, while song.en.srt shows
        // en.srt.
        assertEquals("low.mp3【French.srt】", player.controls.fileNameView.getText().toString());
        readsPlain(low, new int[][]{{0, 100}, {1048000, 3000}});

        // an MP4 of sound alone: masked as each sound sample is
        AppRun.resetApp();
        MainActivity.appOptions.onlineCheck = false;
        int[] offsets = new int[60];
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int i = 0; i < 60; i++) {
            // Samples start at 24: the ftyp box is 16 bytes (8-byte header, isom and one int) and
            // the mdat header adds 8.
            offsets[i] = 24 + samples.size();
            // Every sample byte is below 0x70.
            for (int b = 0; b < 30000; b++) samples.write((b * 5 + i) % 0x70);
        }
        // The mvhd fields give a timescale of 1000 and a duration of 60000, that is 60 seconds,
        // and the track lays out sound samples of 30000 bytes at offsets.
        byte[] sound = concat(box("ftyp", "isom".getBytes(), ints(0)), box("mdat", samples.toByteArray()),
                box("moov", box("mvhd", ints(0, 0, 0, 1000, 60000), new byte[80]), track("soun", 30000, offsets)));
        byte[] soundMasked = sound.clone();
        for (int start : offsets)
            for (int b = start + 5; b < start + 30000; b++) soundMasked[b] = (byte) (sound[b] ^ sound[start + 4] ^ 'E');
        entry("sound.mp4", concat(soundMasked, trailer(UUID)));
        player = stream(main());
        assertTrue(player.mediaPlayer.isPlaying());
        readsPlain(sound, new int[][]{{0, 64}, {100, 35000}, {1040000, 20000}});
    }

    /**
     * The screen must already have set a result intent, whose PLAYSTATE extra is returned.
     */
    static String result(android.app.Activity screen) {
        return Shadows.shadowOf(screen).getResultIntent().getStringExtra("PLAYSTATE");
    }

    @Test
    public void catalogSubtitlesShowAtTheirTimesAndTheMp3ShowsTheCatalogCover() throws Exception {
        MainActivity.appOptions.onlineCheck = false;
        StringBuilder srt = new StringBuilder();
        // 120 cues: cue k runs from 2k to 2k+1 seconds, and the last, k = 119, runs from 238 to
        // 244 seconds.
        for (int k = 0; k < 120; k++)
            srt.append(k + 1).append(String.format("\n00:%02d:%02d,000 --> 00:%02d:%02d,000\nLine ", 2 * k / 60, 2 * k % 60,
                    (2 * k + (k == 119 ? 6 : 1)) / 60, (2 * k + (k == 119 ? 6 : 1)) % 60)).append(k).append("\n\n");
        Files.write(new File(served, "files/song.en.srt").toPath(), srt.toString().getBytes());
        image(served, "files/cover.png");
        MainActivity.MediaFileInfo info = entry("song.mp3", maskMp3(plainMp3(22000), UUID));
        MainActivity.SubtitleInfo english = new MainActivity.SubtitleInfo();
        english.url = FILES + "song.en.srt";
        // The text is ASCII, so its char count equals its size in bytes.
        english.size = srt.length();
        info.subtitles.add(english);
        info.coverUrl = FILES + "cover.png";
        info.coverSize = new File(served, "files/cover.png").length();
        MainActivity main = main();
        MainActivity.userInfo.userId = null; // nothing to show as a watermark
        PlayHttp player = stream(main);

        // The cover is read from the catalog's coverUrl, and the test image is 8 pixels wide.
        assertEquals(8, player.controls.albumArtButton.getDrawable().getIntrinsicWidth());
        assertEquals("song.mp3【en.srt】", player.controls.fileNameView.getText().toString());
        after(Duration.ofMillis(300));
        // At 300 ms, cue 0 (0 to 1 s) is showing.
        assertEquals("Line 0", player.subtitleView.getText().toString());
        player.controls.ccButton.performClick();
        // Turning captions off clears the text and drops the label from the title, and a
        // configuration change keeps it dropped.
        assertEquals("", player.subtitleView.getText().toString());
        assertEquals("song.mp3", player.controls.fileNameView.getText().toString());
        player.onConfigurationChanged(player.getResources().getConfiguration());
        assertEquals("song.mp3", player.controls.fileNameView.getText().toString());
        player.controls.ccButton.performClick();
        after(Duration.ofSeconds(18));
        // 0.3 + 18 = 18.3 s falls in cue 9, which runs from 18 to 19 s.
        assertEquals("Line 9", player.subtitleView.getText().toString());
        player.controls.playButton.performClick();
        after(Duration.ofSeconds(1));
        player.controls.playButton.performClick();
        // The 1-second pause does not count, so playback is at 18.3 + 221 = 239.3 s, inside the
        // last cue's 238 to 244 s.
        after(Duration.ofSeconds(221));
        assertEquals("Line 119", player.subtitleView.getText().toString());

        player.controls.homeButton.performClick();
        // Home asks for confirmation, and OK ends the screen with HOME.
        press(AlertDialog.BUTTON_POSITIVE);
        after(Duration.ofMillis(200));
        assertEquals("HOME", result(player));
    }

    @Test
    public void controlsWorkAndSeekingWaitsForTheBuffer() throws Exception {
        MainActivity.appOptions.onlineCheck = false;
        // 33 blocks of 1 MiB: reading the last three lets the first three go.
        byte[] plain = plainMp3(322700);
        entry("song.mp3", maskMp3(plain, UUID));
        // A long duration lets the seeks below land far into the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8390000, 0));
        MainActivity main = main();
        PlayHttp player = stream(main);
        ControlPanel panel = player.controls;

        panel.playButton.performClick();
        assertEquals(MainActivity.PlayState.PAUSE, MainActivity.playState);
        panel.playButton.performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        panel.forwardButton.performClick();
        after(Duration.ZERO);
        // Forward moves 15 seconds, with one second of tolerance.
        assertEquals(15000, player.mediaPlayer.getCurrentPosition(), 1000);
        Shadows.shadowOf(panel.playBar).getOnSeekBarChangeListener().onProgressChanged(panel.playBar, 50, true);
        after(Duration.ZERO);
        // 50 on the seek bar is half the duration: mediaDuration seconds times 1000 times 50/100.
        assertEquals(MainActivity.mediaDuration * 500, player.mediaPlayer.getCurrentPosition(), 1000);
        panel.speedButton.performClick();
        // One press of speed steps to 1.2.
        assertEquals(1.2f, player.mediaPlayer.getPlaybackParams().getSpeed(), 0.001);
        panel.soundButton.performClick();
        assertEquals(MainActivity.OnOffState.OFF, MainActivity.soundState);

        // Waits until the whole file has been downloaded.
        app.settleUntil(player, () -> PlayHttp.playbackController.state == StreamingDataSource.State.COMPLETED);
        // From 30 MiB, a read of 2 MiB plus 1000 bytes touches the last three blocks, 30, 31 and
        // 32.
        readsPlain(plain, new int[][]{{30 << 20, (2 << 20) + 1000}});
        Shadows.shadowOf(panel.playBar).getOnSeekBarChangeListener().onProgressChanged(panel.playBar, 7, true);
        // 7 % of the duration in seconds times 4000 bytes a second gives the byte offset of the
        // seek.
        int at = (int) (MainActivity.mediaDuration * 7 / 100 * 4000); // 32 kbps: 4000 bytes a second
        // That offset lies in the first blocks, which the earlier read let go. The read is done on
        // another thread with a 30-second limit, and it must still return the plain bytes.
        Executors.newSingleThreadExecutor().submit(() -> readsPlain(plain, new int[][]{{at, 1000}})).get(30, TimeUnit.SECONDS);

        // Running the loading task puts the player in buffering, where a seek is refused with a
        // toast.
        player.showLoadingTask.run();
        Shadows.shadowOf(panel.playBar).getOnSeekBarChangeListener().onProgressChanged(panel.playBar, 10, true);
        assertEquals("Can not work during buffering...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        panel.homeButton.performClick();
        assertEquals("Playback stop?", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("HOME", result(player));

        // Starting again with zero settle time asks whether to resume from the saved position.
        PlayHttp again = (PlayHttp) app.runStep(main, MainActivity.StartStep.PLAYBACK_START, Duration.ZERO);
        assertEquals("Play from the last memory point?", dialog().getMessage().toString());
        // A home-key close-system-dialogs broadcast does not end the screen.
        again.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        after(Duration.ZERO);
        assertTrue(!again.isFinishing());
        // Declining resumes nothing; after that the back key asks to stop, and OK ends with HOME.
        press(AlertDialog.BUTTON_NEGATIVE);
        Host.showSurfaces(again.getWindow().getDecorView());
        again.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("HOME", result(again));
        // A recorder installed after the screen has ended raises no dialog in the following four
        // seconds.
        installRecorder();
        after(Duration.ofSeconds(4));
        assertTrue(!Host.dialogShowing());
    }

    @Test
    public void anotherDeviceOnTheAccountPausesAndTakingOverIsRefused() throws Exception {
        // selectedPath is sent as the shopID of checkUUID.php; onlineCheck stays on in this test.
        MainActivity.selectedPath = "S9";
        MainActivity.pendingPath = "reader";
        entry("song.mp3", maskMp3(plainMp3(22000), UUID));
        PlayHttp player = stream(main());
        // The server reports another device on the account, so playback pauses and a restriction
        // dialog shows.
        app.settleUntil(player, Host::dialogShowing);

        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/v16/home/checkUUID.php?shopID=S9")));
        assertTrue(!player.mediaPlayer.isPlaying());
        assertEquals("Playback restriction", dialog().getTitle().toString());
        // OK tries to take over through writeUUID.php, which the server refuses.
        press(AlertDialog.BUTTON_POSITIVE);
        app.settleUntil(player, Host::dialogShowing);
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/v16/home/writeUUID.php")));
        assertEquals("Can't force the other party to quit, \nplease play again later!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("HOME", result(player));
    }

    @Test
    public void notAllowedUuidAndRecordersEndPlayback() throws Exception {
        MainActivity.appOptions.onlineCheck = false;
        // The file is masked for an id that is not in allowedNames.
        entry("movie.mp4", maskMp4(plainMp4(60, 20000, 5000), "ZZZZZZZZZZZZZ", 60, 20000, 5000));
        // runStep is called directly because this player never starts playing, so stream would not
        // return.
        PlayHttp player = (PlayHttp) app.runStep(main(), MainActivity.StartStep.PLAYBACK_START, Duration.ofSeconds(1));
        app.settleUntil(player, Host::dialogShowing);
        assertEquals("MP4 is not authenticated!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("HOME", result(player));

        AppRun.resetApp();
        MainActivity.appOptions.onlineCheck = false;
        entry("song.mp3", maskMp3(plainMp3(22000), UUID));
        PlayHttp second = stream(main());
        // A recorder installed during playback is listed in a dialog within five seconds; OK ends
        // the screen with result code 1 and ERROR.
        installRecorder();
        after(Duration.ofSeconds(5));
        assertEquals("(1) Screen Recorder\r\n", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Shadows.shadowOf(second).getResultCode());
        assertEquals("ERROR", result(second));
    }
}
