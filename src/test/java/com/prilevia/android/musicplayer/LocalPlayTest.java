package com.prilevia.android.musicplayer;

import static com.prilevia.android.musicplayer.AppRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
    static final String VENDOR = "ExampleVendor";
    static final String UUID = "A1B2C3D4E5F60";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    AppRun app;

    @Before
    public void setUp() throws Exception {
        app = new AppRun(temp.newFolder("stick"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    // The CPTK trailer: tag, vendor and agent XOR 0xE1, the file's uuid (13) or md5 (32), length.
    static byte[] trailer(String id, long length) {
        byte[] vendor = Arrays.copyOf(VENDOR.getBytes(StandardCharsets.US_ASCII), 16);
        byte[] agent = "001".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("CPTK".getBytes(StandardCharsets.US_ASCII));
        for (byte b : vendor) out.write(b ^ 0xE1);
        for (byte b : agent) out.write(b ^ 0xE1);
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        for (int i = 3; i >= 0; i--) out.write((int) (length >> (8 * i)));
        return out.toByteArray();
    }

    // An MP3 of 128 kbps, 44.1 kHz frames after an empty ID3 tag.
    static byte[] plainMp3(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        for (int f = 0; f < frames; f++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0;
            frame[4] = (byte) (f % 0x30);
            for (int i = 5; i < frame.length; i++) frame[i] = (byte) ((i * 7 + f) % 0x40);
            out.writeBytes(frame);
        }
        return out.toByteArray();
    }

    // Masks each frame as the format does: its first 5 bytes stay, the rest XOR byte 4 ^ vendor[0].
    static byte[] maskMp3(byte[] plain, String id) {
        byte[] masked = plain.clone();
        for (int start = 10; start + 417 <= masked.length; start += 417) {
            int key = plain[start + 4] ^ VENDOR.charAt(0);
            for (int i = start + 5; i < start + 417; i++) masked[i] = (byte) (plain[i] ^ key);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(masked);
        out.writeBytes(trailer(id, masked.length));
        return out.toByteArray();
    }

    // A version 7 stick whose licence check let these uuids play.
    MainActivity mainFor(String... allowed) {
        MainActivity main = mainAfterStart(7);
        MainActivity.usbRootUri = app.tree;
        MainActivity.settings.deviceIdType = MainActivity.DeviceIdType.UUID;
        MainActivity.allowedNames.addAll(Arrays.asList(allowed));
        return main;
    }

    void playlistOf(String name, byte[] content) throws Exception {
        Files.write(new File(app.stick, name).toPath(), content);
        MainActivity.PlaylistItem item = new MainActivity.PlaylistItem();
        item.file = app.doc(name);
        MainActivity.playlist.add(item);
        MainActivity.playOrder.add(MainActivity.playlist.size() - 1);
    }

    @Test
    public void mp3PlaysDemaskedWithItsNameTimeAndCover() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        byte[] plain = plainMp3(60);
        playlistOf("song.mp3", maskMp3(plain, UUID));
        MainActivity main = mainFor(UUID);

        Activity top = app.host.settle(main, Duration.ZERO);
        top = app.runStep(main, MainActivity.StartStep.PLAYBACK_START);
        top = app.host.settle(top, Duration.ofSeconds(2));
        PlayLocal player = (PlayLocal) top;

        assertEquals(MainActivity.PlayState.PLAYING, MainActivity.playState);
        assertTrue(player.mp.isPlaying());
        assertEquals("song.mp3", player.panel.fileNameView.getText().toString());
        assertNotNull(player.panel.albumArtButton.getDrawable());
        assertEquals(1, MainActivity.rangeLength);
        for (int[] read : new int[][]{{0, 100}, {10, 417}, {500, 1000}, {2000, 3000}, {plain.length - 700, 700}}) {
            byte[] got = new byte[read[1]];
            assertEquals(read[1], player.loader.readAt(read[0], got, 0, read[1]));
            assertArrayEquals(Arrays.copyOfRange(plain, read[0], read[0] + read[1]), got);
        }
    }
}
