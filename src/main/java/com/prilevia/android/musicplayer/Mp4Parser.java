/*
 * Walks the top-level boxes of a local MP4 through the content resolver until it reaches the moov
 * box, hands that box to Mp4HeaderParser, and copies the sample positions and sizes it reports
 * into videoOffsets and soundOffsets, each sorted by file offset. Progress goes from 0 to 50 at
 * the moov and 100 on success, or to -1 with errorMessage set on any failure. release empties both
 * lists.
 */
package com.prilevia.android.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

// 本地MP4檔頭分析: 找到moov box, 交給Mp4HeaderParser分析, 取得每個影音樣本的位置與長度
public class Mp4Parser {
    String logTag = "LocalMP4Header";
    private Context context;
    public List<MediaLoader.ChunkEntry> videoOffsets = new ArrayList<>();
    public List<MediaLoader.ChunkEntry> soundOffsets = new ArrayList<>();
    /**
     * Volatile so that another thread polling it sees each step as soon as it is written.
     */
    public volatile int progress = 0;
    public String errorMessage;

    public Mp4Parser(Context context, Uri uri) {
        this.context = context;
    }

    public boolean parse(Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            DataInputStream data = new DataInputStream(in);
            long position = 0;
            byte[] type = new byte[4];
            while (true) {
                // Each box header is a 32-bit unsigned size followed by the four-byte type. A size
                // of 0x18 with type ftyp gives length 24, so 16 bytes are skipped and position
                // becomes 24. Running out of stream before a moov throws EOFException, which ends
                // in the catch below.
                long length = data.readInt() & 0xFFFFFFFFL;
                data.readFully(type);
                long headerSize = 8;
                if (length == 1) { // 64位元長度
                    length = data.readLong();
                    headerSize = 16;
                }
                // A size of 0, or a 64-bit size smaller than its 16-byte header, fails here rather
                // than looping without moving forward.
                if (length < headerSize) throw new IOException("MP4 box length error!");
                if (new String(type).equals("moov") && headerSize == 8) {
                    // Mp4HeaderParser reads the moov's child boxes from byte 8 on
                    byte[] moovData = new byte[(int) length];
                    // The array holds the whole box and the body lands from index 8, so indexes in
                    // the array equal offsets within the box; the first eight bytes stay zero.
                    data.readFully(moovData, 8, (int) length - 8);
                    progress = 50;
                    return readSamples(new Mp4HeaderParser(moovData));
                }
                data.skipNBytes(length - headerSize);
                position += length;
                Log.d(logTag, "TAG:[" + new String(type) + "] next:[" + position + "]");
            }
        } catch (IOException | RuntimeException e) {
            errorMessage = "MP4 moov box error! " + e.getMessage();
            progress = -1;
            return false;
        }
    }

    private boolean readSamples(Mp4HeaderParser header) {
        if (header.errorMessage != null) {
            errorMessage = header.errorMessage;
            progress = -1;
            return false;
        }
        copy(header.videoSamples, videoOffsets);
        copy(header.soundSamples, soundOffsets);
        progress = 100;
        return true;
    }

    /**
     * Appends one ChunkEntry per range and then sorts the whole list by offset, so entries run in
     * file order whatever order the ranges came in.
     */
    private static void copy(Mp4HeaderParser.SampleRange[] samples, List<MediaLoader.ChunkEntry> offsets) {
        for (Mp4HeaderParser.SampleRange sample : samples) {
            MediaLoader.ChunkEntry entry = new MediaLoader.ChunkEntry();
            entry.offset = sample.position;
            entry.size = sample.size;
            offsets.add(entry);
        }
        offsets.sort(Comparator.comparingLong(entry -> entry.offset));
    }

    public void release() {
        videoOffsets.clear();
        soundOffsets.clear();
    }
}
