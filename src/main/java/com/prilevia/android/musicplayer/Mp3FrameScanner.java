/*
 * Finds the first MPEG audio frame of a remote file, then walks its frames one block at a time,
 * XOR-ing in place every byte of each frame after its first five. The constructor fetches the
 * first block with MainActivity.fetchRange and measures the ID3v2 tag with parseId3Size. It then
 * fetches a block starting right after the tag and passes it to locateFirstFrame, which fills
 * audioStartPos, frameLength, bitrate, durationBytes and MainActivity.mediaDuration. scanFrames
 * takes a block index and that block's bytes, starting at audioStartPos or re-syncing against the
 * stored frameLength. A non-null errorMessage means locateFirstFrame never ran.
 */
package com.prilevia.android.musicplayer;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Mp3FrameScanner {
    /**
     * Holds no data: addFrame adds one instance per accepted header, so the list serves as a
     * count.
     */
    public class Mp3Frame {

    }

    /**
     * Block size of 1,048,576 bytes, used for both fetches and by scanFrames, where block n starts
     * at file offset n * bufferSize.
     */
    private int bufferSize = 1024 * 1024;

    /**
     * Grows by one entry for each header scanFrames records; nothing in this class clears it, so
     * scanning the same block again adds entries again.
     */
    public List<Mp3Frame> frames = new ArrayList<>();
    /**
     * Rows are indexed by the raw two version bits (0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1)
     * and columns by the sampling-frequency bits, in Hz; version bits 3 with frequency bits 0 give
     * 44100.
     */
    private int[][] sampleRates = {
            {11025, 12000, 8000},
            {0, 0, 0},
            {22050, 24000, 16000},
            {44100, 48000, 32000},
    };

    /**
     * Indexed [0 for MPEG-1, 1 for MPEG-2 and 2.5][layer index: 0 Layer I, 1 Layer II, 2 Layer
     * III][bitrate bits 0 to 14], in kbit/s; bitrate bits 0 map to 0, which parseFrameLength
     * rejects.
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

    /**
     * Samples per frame, indexed like the first two levels of bitrateTable.
     */
    private int[][] samplesPerFrame = {
            {384, 1152, 1152},
            {384, 1152, 576}
    };

    /**
     * Multiplier in length = factor * bitrate / samplerate + padding; the MPEG-2 Layer III value
     * 72 is half of 144 because those frames hold 576 samples instead of 1152.
     */
    private int[][] frameSizeFactors = {
            {12, 144, 144},
            {12, 144, 72}
    };

    private int[] layerPadding = {4, 1, 1};

    /**
     * Only xorKey[0] is read, in scanFrames; the array is built from
     * MainActivity.headerInfo.vendor when the scanner is created, using the platform default
     * charset.
     */
    public byte[] xorKey = MainActivity.headerInfo.vendor.getBytes();
    /**
     * audioStartPos is the absolute file offset of the first frame's 0xFF byte, or -1 when
     * locateFirstFrame finds none; durationBytes runs from there to headerInfo.fileSize.
     */
    public long audioStartPos, durationBytes;
    public String errorMessage;
    /**
     * Set by locateFirstFrame from the first frame: bitrate in bit/s and frameLength in bytes;
     * scanFrames compares candidate headers against this frameLength when it re-syncs.
     */
    private int bitrate, frameLength;

    public Mp3FrameScanner(String fileUrl, long fileLength) {
        // parsing id3 header
        byte[] bytes = new byte[bufferSize];
        // fetchRange fills bytes with the inclusive range 0 to bufferSize - 1 and returns error
        // text on failure; returning here leaves audioStartPos at 0 with no frame located.
        errorMessage =
                MainActivity.fetchRange(fileUrl, 0, bufferSize - 1, bytes);
        if (errorMessage != null) {
            return;
        }

        // A file without an ID3 header starts with its audio: the offset is then 0.
        long id3Tag = parseId3Size(bytes);
        // parsing id3 header end

        // parsing first mpeg frame header
        bytes = new byte[bufferSize];
        // Fetches again from the end of the tag so bytes[0] is the first byte after it; with a
        // 2058-byte tag the range is 2058 to 1,050,633. locateFirstFrame adds id3Tag back to turn
        // buffer offsets into file offsets.
        errorMessage =
                MainActivity.fetchRange(fileUrl, id3Tag, bufferSize + id3Tag - 1, bytes);
        if (errorMessage != null) {
            return;
        }
        // parsing first mpeg frame header end

        locateFirstFrame(bytes, id3Tag);
    }

    /**
     * Turns a 4-byte MPEG audio header (only bytes 0 to 2 are read) into the frame length in
     * bytes, returning 0 for anything that fails the sync check or holds a reserved or unusable
     * field.
     */
    private long parseFrameLength(byte[] buff) {
        long frameLength = 0;
        byte b1 = (byte) 0xFF, b2 = (byte) 0xE0, b3 = (byte) 0xF0;
        // Requires 0xFF, the top three bits of byte 1 set (completing the 11-bit frame sync), and
        // a bitrate nibble other than 15 in byte 2.
        if (Byte.valueOf(buff[0]).compareTo(b1) == 0 &&
                Byte.valueOf((byte) (buff[1] & (byte) 0xE0)).compareTo(b2) == 0 &&
                Byte.valueOf((byte) (buff[2] & (byte) 0xF0)).compareTo(b3) != 0) {

            // Bits 4 and 3 of byte 1: MPEG-1 (3) selects table row 0, MPEG-2 (2) and MPEG-2.5 (0)
            // share row 1, and reserved (1) returns 0.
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
            // Layer bits 3, 2 and 1 give indices 0, 1 and 2 for Layers I, II and III; reserved
            // layer bits 0 give 3, beyond every table column.
            if (layer_index == 3) {
                return 0;
            }

            // Bitrate:
            byte bitrate_index = (byte) ((buff[2] >> 4) & 0x0f);
            if (bitrate_index == 0x0F) {
                return 0;
            }

            // Bitrate index 0 holds 0 in every row, so such a header returns 0 here.
            int bitrate = bitrateTable[mpeg_version_index][layer_index][bitrate_index] * 1000;
            if (0 == bitrate) {
                return 0;
            }

            // Sample Rate Frequency:
            byte sampling_frequency = (byte) ((buff[2] >> 2) & 0x03);
            // Frequency bits 3 are reserved; the others index sampleRates by the raw version bits,
            // so version bits 0 with frequency bits 2 give 8000 Hz.
            if (sampling_frequency == 3) {
                return 0;
            }
            int samplerate = sampleRates[versionBits][sampling_frequency];

            // Padding
            int padding = ((buff[2] >> 1) & 0x01) * 1;

            int samples = samplesPerFrame[mpeg_version_index][layer_index];
            int factor = frameSizeFactors[mpeg_version_index][layer_index];
            // Integer division truncates before padding is added: MPEG-1 Layer III at 128 kbit/s
            // and 44100 Hz gives 144 * 128000 / 44100 = 417, or 418 with the padding bit set.
            frameLength = factor * bitrate / samplerate + padding;
            frameLength *= layerPadding[layer_index];
        }
        return frameLength;
    }

    /**
     * Each call appends one empty Mp3Frame, so frames.size() equals the number of headers
     * recorded.
     */
    private void addFrame(long start, long length) {
        Mp3Frame mp3Frame = new Mp3Frame();
        frames.add(mp3Frame);
        frames.size();
    }

    /**
     * MPEG-1 (version bits 3) takes the first bitrate table, MPEG-2 and MPEG-2.5 the second.
     */
    private int parseBitrate(byte[] buff) {
        // MPEG Version:
        int mpeg_version_index = ((buff[1] >> 3) & 0x03) == 3 ? 0 : 1;
        // Layer:
        int layer_index = 3 - ((buff[1] >> 1) & 0x03);

        // Bitrate:
        byte bitrate_index = (byte) ((buff[2] >> 4) & 0x0f);
        // Version bits 3, layer bits 1 (Layer III) and bitrate bits 9 read bitrateTable[0][2][9] =
        // 128, giving 128000.
        int bitrate = bitrateTable[mpeg_version_index][layer_index][bitrate_index] * 1000;

        return bitrate;
    }

    /**
     * ID3v2 sizes keep bit 7 of each byte clear, so four 7-bit groups join into a 28-bit value;
     * bytes 00 00 10 00 give 0x10 << 7 = 2048.
     */
    private int decodeSyncsafeInt(byte[] syncsafeInt) {
        int b0 = syncsafeInt[0];
        int b1 = syncsafeInt[1];
        int b2 = syncsafeInt[2];
        int b3 = syncsafeInt[3];

        return b0 << 21 | b1 << 14 | b2 << 7 | b3;
    }

    /**
     * Walks the frames that start in block index and XORs buff in place. Returns false only when
     * endBuff is given and no header in it lines up; otherwise true. With endBuff null the walk
     * starts at audioStartPos; otherwise it starts from a frame found near the end of the previous
     * block.
     */
    public boolean scanFrames(byte[] endBuff, byte[] buff, int index) {

        byte[] header = new byte[4];

        int i;
        long frameLength;

        byte secondByteOfLastFrame = 0;
        boolean headerFound = false;

        // Absolute file offset of this block: block 3 begins at 3 * 1,048,576 = 3,145,728.
        long start = index * bufferSize;
        if (endBuff != null) {
            // search backwards in the previous block for a frame header
            int seekPos = bufferSize - 1;
            i = 0;
            frameLength = 0;

            boolean lastByteTried = false; // the candidate at the last byte is tried once
            // Each pass takes the next candidate going backwards: first a header whose 0xFF is the
            // last byte of endBuff with the rest in buff, then one starting at the second-to-last
            // byte, then headers wholly inside endBuff. headerFound is cleared at the end of any
            // pass whose candidate fails the check below.
            while (!headerFound) {
                if (!lastByteTried && seekPos == bufferSize - 1 && endBuff[seekPos] == (byte) 0xFF &&
                        (byte) (buff[0] & (byte) 0xE0) == (byte) 0xE0 &&
                        (byte) (buff[1] & (byte) 0xF0) != (byte) 0xF0) {
                    headerFound = true;
                    lastByteTried = true;
                } else {
                    seekPos--;
                    if (seekPos == bufferSize - 2 && endBuff[seekPos] == (byte) 0xFF &&
                            (byte) (endBuff[seekPos + 1] & (byte) 0xE0) == (byte) 0xE0 &&
                            (byte) (buff[0] & (byte) 0xF0) != (byte) 0xF0) {
                        headerFound = true;
                    } else {
                        do {
                            seekPos--;
                        } while (seekPos >= 0 && (endBuff[seekPos] != (byte) 0xFF ||
                                (byte) (endBuff[seekPos + 1] & (byte) 0xE0) != (byte) 0xE0 ||
                                (byte) (endBuff[seekPos + 2] & (byte) 0xF0) == (byte) 0xF0));
                        // no frame of the previous block lines up: this block is left as it is
                        if (seekPos < 0) return false;
                    }
                }

                // k, the number of candidate frame bytes in endBuff; below 4 the header straddles
                // both blocks and is assembled from the tail of endBuff and the head of buff.
                int seekBlockFrameHeaderSize = bufferSize - seekPos;
                if (seekBlockFrameHeaderSize < 4) {
                    for (int j = 0; j < seekBlockFrameHeaderSize; j++) {
                        header[j] = endBuff[bufferSize - seekBlockFrameHeaderSize + j];
                    }

                    for (int j = 0; j < 4 - seekBlockFrameHeaderSize; j++) {
                        header[j + seekBlockFrameHeaderSize] = buff[j];
                    }

                    // The fifth frame byte keys the XOR, and i is set just past it in buff: for k
                    // = 2 the header is endBuff's last two bytes plus buff[0] and buff[1], the
                    // fifth byte is buff[2] and i = 3.
                    secondByteOfLastFrame = buff[4 - seekBlockFrameHeaderSize];
                    i = 5 - seekBlockFrameHeaderSize;
                } else {
                    for (int j = 0; j < 4; j++) {
                        header[j] = endBuff[j +
                                (bufferSize - seekBlockFrameHeaderSize)];
                    }

                    // With the whole header in endBuff, the fifth byte is buff[0] when k = 4 (walk
                    // starts at buff[1]), the last byte of endBuff when k = 5, or endBuff[seekPos
                    // + 4] for larger k; in the last two cases the walk starts at buff[0].
                    if (seekBlockFrameHeaderSize == 4) {
                        secondByteOfLastFrame = buff[0];
                        i = 1;
                    } else if (seekBlockFrameHeaderSize == 5) {
                        secondByteOfLastFrame = endBuff[bufferSize - 1];
                        i = 0;
                    } else {
                        secondByteOfLastFrame = endBuff[(bufferSize -
                                seekBlockFrameHeaderSize) + 4];
                        i = 0;
                    }
                }

                // accept the header only if the following frame header matches
                try {
                    frameLength = parseFrameLength(header);
                    // The candidate must be as long as the first frame or one byte longer, and the
                    // header it points to must be within one byte of the first frame's length, so
                    // this re-sync expects a steady frame length.
                    if (frameLength == this.frameLength ||
                            frameLength == this.frameLength + 1 ||
                            frameLength == this.frameLength) {
                        byte[] frame2header = new byte[4];
                        // Position in buff of the following header: a 418-byte frame with 100
                        // bytes in endBuff points at buff[318].
                        int offset = (int)frameLength -
                                (bufferSize - seekPos);
                        if (offset < 0) {
                            continue;
                        }

                        for (int j = 0; j < 4; j++) {
                            frame2header[j] =
                                    buff[offset + j];
                        }

                        long nextFrameLength = parseFrameLength(frame2header);

                        if (nextFrameLength == this.frameLength ||
                                nextFrameLength == this.frameLength + 1) {
                            headerFound = true;
                            continue;
                        } else if (nextFrameLength == this.frameLength - 1) {
                            headerFound = true;
                            continue;
                        }
                    }
                } catch (Exception e) {

                }

                // Reached when the candidate fails the length check or throws, for example when
                // the following header would lie past the end of buff; the search then moves
                // further back.
                headerFound = false;
            }

            // Absolute offset of the accepted frame, which begins in the previous block.
            start = (index - 1) * bufferSize + seekPos;
        } else {
            // The first frame lies in a later block, so this block is left untouched.
            if (this.audioStartPos >= start + bufferSize) {
                return true;
            }

            // Offset of the first header inside this block: with audioStartPos 2058 and index 0, i
            // = 2058.
            i = (int) (this.audioStartPos - start);
            System.arraycopy(buff, i, header, 0, 4);

            secondByteOfLastFrame = buff[i + 4];
            // the first frame keeps its 5 plain bytes, as every later frame does
            i += 5;

            frameLength = parseFrameLength(header);
            start = this.audioStartPos;
        }

        addFrame(start, frameLength);

        // Valid bytes in this block; the last one is shorter: with fileSize 2,500,000 and index 2,
        // end = 2,500,000 - 2,097,152 = 402,848.
        long end = (index + 1) * bufferSize >= MainActivity.headerInfo.fileSize ?
                MainActivity.headerInfo.fileSize - index * bufferSize :
                bufferSize;

        while (i < end) {
            byte firstByteOfNextFrame;

            // Encoding if frame length is valid
            if (frameLength > 0) {
                // Each frame's key is its own fifth byte XOR xorKey[0]; that fifth byte is never
                // changed, so the key can be derived again from the altered data.
                firstByteOfNextFrame = (byte) (secondByteOfLastFrame ^ xorKey[0]);
                start += frameLength;
                // end1 is the next frame's offset in this block; it exceeds end when the frame
                // runs past the block, and the remainder is handled when the next block is scanned
                // with this one as endBuff.
                long end1 = start - (index * bufferSize);
                while (i < end1 && i < end) {
                    buff[i] ^= firstByteOfNextFrame;
                    i++;
                }

                // Stops when the next header and its fifth byte would not all fit before end; with
                // end 1,048,576 and i = 1,048,572 the loop ends.
                if ((i + 4) >= end) {
                    break;
                }

                System.arraycopy(buff, i, header, 0, 4);
                frameLength = parseFrameLength(header);
                // A zero length means the bytes at i are no valid header; the rest of the block
                // stays unchanged and true is still returned.
                if (frameLength <= 0) {
                    Log.d("MP3 Header parser", "idx(" + index + ") frame length error 1(" + frameLength + ")");
                    break;
                }

                addFrame(start, frameLength);

                secondByteOfLastFrame = buff[i + 4];

                i += 5;
            } else {
                Log.d("MP3 Header parser", "idx(" + index + ") frame length error 2(" + frameLength + ")");
                break;
            }
        }

        return true;
    }

    /**
     * Scans for the first 0xFF followed by a byte with its top 3 bits set. It sets audioStartPos,
     * the first frame length, the bitrate and MainActivity.mediaDuration as a duration in seconds.
     */
    public void locateFirstFrame(byte[] buff, long startPos) {
        byte[] aByte = new byte[1];
        int arrayCount = 0;
        int state = 0;
        boolean loop = true;
        boolean audioFrameHeader = false;
        // The for update runs once more after the match, so arrayCount ends one past the second
        // sync byte.
        for (; loop && arrayCount < bufferSize; arrayCount++) {
            aByte[0] = buff[arrayCount];

            switch (state) {
                case 0:
                    if (Byte.valueOf(aByte[0]).compareTo((byte) 0xFF) == 0) {
                        state = 1;
                    }
                    break;
                case 1:
                    if (Byte.valueOf((byte) (aByte[0] & 0xE0)).compareTo((byte) 0xE0) == 0) {
                        // Audio frame header found
                        audioFrameHeader = true;
                        loop = false;
                    } else {
                        state = 0;
                    }

                    break;
            }
        }

        // No sync pair anywhere in the buffer.
        if (!audioFrameHeader) {
            audioStartPos = -1;
        } else {
            // Example: 0xFF at buff[0] and 0xFB at buff[1] leave arrayCount at 2, so audioStartPos
            // equals startPos.
            audioStartPos = startPos + arrayCount - 2;
        }
        String debugMessage;

        byte[] frameHeader = new byte[4];
        // Without a header found the frame header stays zero, which gives a length of 0.
        if (audioFrameHeader) System.arraycopy(buff, arrayCount - 2, frameHeader, 0, 4);
        long frameLength = parseFrameLength(frameHeader);
        if (frameLength <= 0) {
            debugMessage = "first frame length <= 0(" +
                    frameLength + ")";
        } else {
            // Counts everything from the first frame to the end of the file, including any
            // trailing non-audio bytes.
            durationBytes = MainActivity.headerInfo.fileSize -
                    audioStartPos;
            bitrate = parseBitrate(frameHeader);
            frameLength = parseFrameLength(frameHeader);
            this.frameLength = (int) frameLength;

            // Seconds as bytes * 8 / bit rate, truncated: 4,000,000 bytes at 128000 bit/s give
            // 250. A positive frame length already required a nonzero table bitrate, and
            // parseBitrate reads the same entry, so the divisor is not 0.
            MainActivity.mediaDuration = (durationBytes *
                    8) / bitrate;

            debugMessage = "mAudioStartPos(" + audioStartPos + "), mBitrate(" +
                    bitrate + "), mDuration(" + MainActivity.mediaDuration + "), mFrameLength(" + this.frameLength + ")";

        }

        Log.d("MP3 Header parser", debugMessage);
    }

    /**
     * Returns the offset just past the ID3 tag: the 10-byte tag header plus the syncsafe size in
     * bytes 6 to 9, or 0 when the bytes do not start with the "ID3" marker.
     */
    public long parseId3Size(byte[] bytes) {
        // Anything not starting with the ID3 marker counts as untagged.
        if (bytes[0] != 'I' || bytes[1] != 'D' || bytes[2] != '3') return 0;
        long idx = 0;
        byte[] shortHeader = new byte[4 + 6];
        System.arraycopy(bytes, 0, shortHeader, 0, shortHeader.length);

        byte[] id3Size = new byte[4];
        System.arraycopy(shortHeader, 6, id3Size, 0, 4);

        // The tag header is 10 bytes; size bytes 00 00 10 00 give 10 + 2048 = 2058, the offset of
        // the first byte after the tag.
        idx += 0 + shortHeader.length + decodeSyncsafeInt(id3Size);
        return idx;
    }
}
