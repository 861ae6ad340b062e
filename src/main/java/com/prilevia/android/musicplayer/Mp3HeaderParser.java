/*
 * Opens a content URI through the ContentResolver, skips any ID3v2 tag and finds the first MPEG
 * audio frame header. From it, it derives the bitrate, the frame length and a duration in seconds
 * stored in MainActivity.mediaDuration. parseHeader reads MainActivity.headerInfo.fileSize and
 * MainActivity.getHeaderSize(), so both must be ready before it runs. Its results land in
 * audioStartPos, frameLength, progress and errorMessage. The tables and parseFrameLength hold the
 * same values and steps as Mp3FrameScanner's.
 */
package com.prilevia.android.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Mp3HeaderParser {
    Context context;
    String logTag = "MP3Header";

    /**
     * Keeps only the context; the URI to read is passed to parseHeader.
     */
    public Mp3HeaderParser(Context activity, Uri fileUrl)
    {
        context= activity;
    }

    public List<MediaLoader.ChunkEntry> frames = new ArrayList<>();

    /**
     * Rows by the raw version bits, with reserved row 1 all zero; columns by the
     * sampling-frequency bits, in Hz.
     */
    private int[][] sampleRates = {{11025, 12000, 8000},{0, 0, 0},{22050, 24000, 16000},{44100, 48000, 32000},};

    /**
     * [0 for MPEG-1, 1 for MPEG-2 and 2.5][0 Layer I, 1 Layer II, 2 Layer III][bitrate bits 0 to
     * 14], in kbit/s.
     */
    private int[][][] bitrateTable = {
            {
                    {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
                    {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
            },
            {
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
            }
    };

    private int[][] samplesPerFrame = {{384, 1152, 1152}, {384, 1152, 576}};

    private int[][] frameSizeFactors = {{12, 144, 144},{12, 144, 72}};

    private int[] layerPadding = {4, 1, 1};

    /**
     * Offset of the first frame's 0xFF byte, counted from the start of the file.
     */
    public long audioStartPos;
    public String errorMessage;
    long fileLength;

    /**
     * MPEG-1 (version bits 3) takes the first bitrate table, MPEG-2 and MPEG-2.5 the second.
     */
    private int getBitrate(byte[] buff) {
        // MPEG Version:
        int mpeg_version_index = ((buff[1] >> 3) & 0x03) == 3 ? 0 : 1;
        // Layer:
        int layer_index = 3 - ((buff[1] >> 1) & 0x03);

        // Bitrate:
        byte bitrate_index = (byte) ((buff[2] >> 4) & 0x0f);
        // Version bits 2, Layer III and bitrate bits 8 read bitrateTable[1][2][8] = 64, giving
        // 64000.
        int bitrate = bitrateTable[mpeg_version_index][layer_index][bitrate_index] * 1000;

        return bitrate;
    }

    /**
     * First frame's length in bytes from parseFrameLength, 0 when its header is rejected.
     */
    public int frameLength;

    /**
     * Four 7-bit groups joined into one value: bytes 00 00 02 01 give 2 << 7 | 1 = 257.
     */
    private int decodeSyncsafeInt(byte[] syncsafeInt) {
        int b0 = syncsafeInt[0];
        int b1 = syncsafeInt[1];
        int b2 = syncsafeInt[2];
        int b3 = syncsafeInt[3];

        return b0 << 21 | b1 << 14 | b2 << 7 | b3;
    }

    /**
     * Returns 0 for a failed sync check or a reserved or zero field, otherwise the frame length in
     * bytes.
     */
    public long parseFrameLength(byte[] buff) {
        long frameLength = 0;
        byte b1 = (byte) 0xFF, b2 = (byte) 0xE0, b3 = (byte) 0xF0;
        if (Byte.valueOf(buff[0]).compareTo(b1) == 0 &&
                Byte.valueOf((byte) (buff[1] & 0xE0)).compareTo(b2) == 0 &&
                Byte.valueOf((byte) (buff[2] & 0xF0)).compareTo(b3) != 0) {

            // MPEG-1 (3) selects table row 0, MPEG-2 (2) and MPEG-2.5 (0) share row 1, reserved
            // (1) returns 0.
            int versionBits = (buff[1] >> 3) & 0x03;
            int mpeg_version_index;

            // MPEG Version:
            switch (versionBits) {
                case 0:
                    mpeg_version_index = 1;
                    break;
                case 1:
                    // reserved
                    return 0;
                case 2:
                    mpeg_version_index = 1;
                    break;
                case 3:
                    mpeg_version_index = 0;
                    break;
                default:
                    return 0;
            }

            // Layer:
            int layer_index = 3 - ((buff[1] >> 1) & 0x03);
            if (layer_index == 3) {
                return 0;
            }

            // Bitrate:
            byte bitrate_index = (byte) ((buff[2] >> 4) & 0x0f);
            if (bitrate_index == 0x0F) {
                return 0;
            }

            int bitrate = bitrateTable[mpeg_version_index][layer_index][bitrate_index] * 1000;
            if (0 == bitrate) {
                return 0;
            }

            // Sample Rate Frequency:
            byte sampling_frequency = (byte) ((buff[2] >> 2) & 0x03);
            if (sampling_frequency == 3) {
                return 0;
            }
            // Version bits 2 with frequency bits 1 give 24000 Hz.
            int samplerate = sampleRates[versionBits][sampling_frequency];

            // Padding
            int padding = ((buff[2] >> 1) & 0x01) * 1;

            int samples = samplesPerFrame[mpeg_version_index][layer_index];
            int factor = frameSizeFactors[mpeg_version_index][layer_index];
            // MPEG-2 Layer III at 64 kbit/s and 22050 Hz gives 72 * 64000 / 22050 = 208,
            // truncated, plus the padding bit.
            frameLength = factor * bitrate / samplerate + padding;
            frameLength *= layerPadding[layer_index];
        }
        return frameLength;
    }

    /**
     * Set to 100 when the first frame header is found.
     */
    public int progress;

    /**
     * Returns true once a header is found and the duration computed. Returns false for a
     * non-positive file size, an empty stream, no header in the first 256 KiB after the tag, or
     * any exception; errorMessage is set only in the last two cases.
     */
    public boolean parseHeader(Uri fileUri) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(fileUri);
            fileLength = MainActivity.headerInfo.fileSize;
            // Returns false without setting errorMessage.
            if (fileLength <= 0) {
                return false;
            }

            long currentPosition = 0;

            byte[] bytes = new byte[10];
            int readCount = inputStream.read(bytes, 0, 10);
            // currentPosition counts the bytes of the file consumed so far; a read count of -1
            // means an empty stream.
            currentPosition += (long) readCount;

            long metaSize;
            if (readCount != -1) {
                byte[] id3Size = new byte[4];
                System.arraycopy(bytes, 6, id3Size, 0, 4);

                // A file without an ID3v2 tag starts with its audio: the 10 bytes were no tag
                // header, and the search starts again at 0.
                boolean tagged = bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3';
                // -10 for an untagged file makes currentPosition 10 + -10 = 0 and cancels the 10
                // in audioDataLength; a tag of size 2048 gives currentPosition 2058 after skipping
                // the tag body.
                metaSize = tagged ? (long) decodeSyncsafeInt(id3Size) : -10;
                if (tagged) inputStream.skip(metaSize);
                else {
                    inputStream.close();
                    // The ten bytes already read belong to the audio, so a new stream restarts
                    // reading at byte 0.
                    inputStream = context.getContentResolver().openInputStream(fileUri);
                }
            } else {
                return false;
            }

            currentPosition += metaSize;

            // Audio byte count: fileLength 5,000,000 with a 2048-byte tag gives 5,000,000 - 2048 -
            // 10 - getHeaderSize().
            long audioDataLength = fileLength - metaSize - 10 - MainActivity.getHeaderSize();

            // 2. Seek first MPEG frame header
            byte[] mpegFrameHeader = new byte[4];

            byte readBuffer[] = new byte[1];
            int tempLength = 0;
            int state = 0;
            boolean loop = true;

            // Maximum loop frame is 256 KB
            byte tempByte = 0;
            boolean audioFrameHeader = false;
            // Reads one byte per pass, up to 262,144 bytes; the for update also runs after the
            // match, so tempLength ends as the number of bytes read up to and including the second
            // sync byte.
            for (; loop == true && tempLength < 256 * 1024; ++tempLength) {
                inputStream.read(readBuffer);
                currentPosition += 1;

                // read a byte
                tempByte = readBuffer[0];

                switch (state) {
                    case 0:
                        if (Byte.valueOf(tempByte).compareTo((byte) 0xFF) == 0) {
                            state = 1;
                        }

                        break;
                    case 1:
                        if (Byte.valueOf((byte) (tempByte & 0xE0)).compareTo((byte) 0xE0) == 0) {
                            // Audio frame header found
                            mpegFrameHeader[0] = (byte) 0xFF;
                            mpegFrameHeader[1] = tempByte;
                            audioFrameHeader = true;
                            loop = false;
                        } else {
                            state = 0;
                        }

                        break;
                }
            }

            if (!audioFrameHeader) {
                Log.i(logTag, "parse_header error! (frame FFE0  not found!)");
                errorMessage = logTag + ": parse_header error! (frame FFE0 not found!)";
                return false;
            } else {
                // currentPosition is past the second sync byte; for sync bytes right after a
                // 2058-byte tag it is 2060, giving 2058.
                audioStartPos = currentPosition - 2;
                progress = 100;
            }

            // Read next 2 bytes and store (4 bytes) to mpegFrameHeader
            byte[] tmpByte = new byte[4];
            // The stream sits just after the two sync bytes, so these are header bytes 2 and 3.
            inputStream.read(tmpByte, 2, 2);

            // Add first 2 bytes mpegFrameHeader
            tmpByte[0] = mpegFrameHeader[0];
            tmpByte[1] = mpegFrameHeader[1];
            System.arraycopy(tmpByte, 0, mpegFrameHeader, 0, 4);

            // Calculate duration
            int bitrate = getBitrate(mpegFrameHeader);

            // Subtracting tempLength drops the bytes between tag and header plus the sync pair:
            // 3,999,998 * 8 / 128000 = 249. A zero bitrate makes this long division throw
            // ArithmeticException, which the catch turns into false.
            MainActivity.mediaDuration = (audioDataLength - tempLength) * 8 / bitrate;
            frameLength = (int) parseFrameLength(tmpByte);
            String debugMessage = "mBitrate:(" + bitrate +
                    ") mDuration: (" + MainActivity.mediaDuration + ") mAudioStartPos: (" + audioStartPos + ") mFrameLength: (" + frameLength + ")";

            Log.d(logTag, debugMessage);

            inputStream.close();
            return true;
        } catch (Exception e) {
            Log.i(logTag, "parse_header error" + e.getMessage());
            errorMessage = logTag + ":" + e.getMessage();
            return false;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                Log.i(logTag, "close error" + e.getMessage());
            }
        }
    }
}
