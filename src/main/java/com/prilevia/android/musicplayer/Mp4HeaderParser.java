/*
 * Reads the box structure of an MP4 file, either from a URL through HTTP range requests or from a
 * moov box already in memory, and turns the video and sound sample tables into arrays of absolute
 * byte ranges. It then uses those ranges to remove a one-byte XOR mask from the sample bytes of
 * each 1 MiB chunk of the file. The URL constructor lists the top-level boxes with parseBoxes,
 * fetches the moov box whole and passes it to parseMoovData. That method descends moov, trak,
 * mdia, minf and stbl, expands the tables in buildSampleTables, and copies them into arrays in
 * buildOffsetArrays. It also writes the media duration into MainActivity and computes the bitrate.
 * decryptBuffer depends on the sample arrays and digit counts set by a successful parse, and any
 * failure leaves its text in errorMessage.
 */
package com.prilevia.android.musicplayer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Mp4HeaderParser {
    String logTag = "HttpMP4Header";
    /**
     * Size of the file chunks that decryptBuffer works on, 1,048,576 bytes. Chunk n covers file
     * bytes n * chunkSize up to, but not including, (n + 1) * chunkSize, and the previous buffer
     * is indexed as if it has this length too.
     */
    private int chunkSize = 1 * 1024 * 1024;
    /**
     * buildSampleTables appends to this list in table order for every video track, and
     * buildOffsetArrays then copies it into videoSamples. Nothing in this class clears it, so each
     * parse adds to whatever is already here.
     */
    private List<Mp4HeaderParser.SampleRange> videoOffsetList = new ArrayList();
    private List<Mp4HeaderParser.SampleRange> soundOffsetList = new ArrayList();
    /**
     * Absolute file ranges of all video samples, read by decryptBuffer. findSampleIndex walks them
     * assuming the positions rise from one index to the next.
     */
    public Mp4HeaderParser.SampleRange[] videoSamples;
    Mp4HeaderParser.SampleRange[] soundSamples;
    /**
     * Index into moov.tracks of the last track whose handler is "vide". It stays 0 when there is
     * none, so the duration is then read from track 0.
     */
    private int videoTrackIndex = 0;
    /**
     * Top-level boxes of the recognised types, with their file positions. An empty list is how
     * parseBoxes reports any failure.
     */
    public List<Mp4HeaderParser.BoxHeader> boxes = null;
    public Mp4HeaderParser.BoxHeader moovHeader;
    public Mp4HeaderParser.BoxHeader mdatHeader;
    private Mp4HeaderParser.MoovBox moov;
    public String errorMessage;
    /**
     * Bytes of the vendor string from MainActivity.headerInfo. Only element 0 is used, XORed with
     * each sample's key byte to form the mask.
     */
    public byte[] xorKey;
    /**
     * Bits per second, derived from the whole file size and the whole-second mvhd duration.
     */
    public int bitrate;
    /**
     * Starting depth for findSampleIndex over videoSamples, so its first search stride is
     * 10^videoDigits samples.
     */
    private int videoDigits;
    private int soundDigits;

    /**
     * fileLength must be the full length of the resource at url, because it bounds both the box
     * walk and the moov check. On any failure errorMessage is set and the sample arrays stay null.
     */
    public Mp4HeaderParser(String url, long fileLength) {
        this.xorKey = MainActivity.headerInfo.vendor.getBytes();
        this.boxes = this.parseBoxes(url, fileLength);
        if (this.boxes.size() != 0) {
            this.moovHeader = this.findBox(this.boxes, "moov");
            this.mdatHeader = this.findBox(this.boxes, "mdat");
            Mp4HeaderParser.BoxHeader moovBox = this.moovHeader;
            // Rejects a moov box that is missing, shorter than its own 8-byte header, too large
            // for a Java array, or running past the end of the file. For example, moov at position
            // 1,000 with length 5,000 in a 4,000-byte file fails the last test.
            if (moovBox == null || moovBox.length < 8L || moovBox.length > (long) Integer.MAX_VALUE || moovBox.length > fileLength - moovBox.position) {
                this.errorMessage = "MP4 moov box error!";
                Log.d(this.logTag, this.errorMessage);
                return;
            }

            // The buffer holds the whole moov box including its 8-byte header, which is why
            // parseMoov starts reading children at offset 8.
            byte[] moovData = new byte[(int) moovBox.length];
            StringBuilder message = new StringBuilder();
            // The range end is inclusive, so exactly moovBox.length bytes are asked for. A null
            // result counts as success; any other value becomes errorMessage and is logged.
            this.errorMessage = MainActivity.fetchRange(url, moovBox.position, moovBox.position + moovBox.length - 1L, moovData);
            if (this.errorMessage == null) {
                this.parseMoovData(moovData, message);
            } else {
                message.append("MP4 檔頭分析失敗: ");
                message.append(this.errorMessage);
            }

            Log.d(this.logTag, message.toString());
        } else {
            this.errorMessage = "MP4 TAG list error!";
            Log.d(this.logTag, "MP4 TAG list error!");
        }
    }

    // Local files: the moov box has been read already, so only it is parsed.
    Mp4HeaderParser(byte[] moovData) {
        // moovData must start with the moov box's own 8-byte header, because parseMoov skips the
        // first 8 bytes before reading child boxes.
        this.xorKey = MainActivity.headerInfo.vendor.getBytes();
        StringBuilder message = new StringBuilder();
        this.parseMoovData(moovData, message);
        Log.d(this.logTag, message.toString());
    }

    /**
     * The order matters. buildSampleTables fills the offset lists and sets videoTrackIndex before
     * the duration is read, and buildOffsetArrays must run before countDigits reads the array
     * lengths. Any RuntimeException from a malformed box, including the IllegalArgumentException
     * thrown by checkBoxLength and checkEntryCount, is caught here and turned into errorMessage.
     */
    private void parseMoovData(byte[] moovData, StringBuilder message) {
        try {
            this.moov = this.parseMoov(moovData);
            this.buildSampleTables();
            Mp4HeaderParser.MdhdBox videoMdhd = this.moov.tracks.get(this.videoTrackIndex).mdia.mdhd;
            // Duration in whole seconds, using integer division. For example, a raw duration of
            // 441,000 with a timescale of 44,100 gives 10.
            MainActivity.mediaDuration = this.readUnsigned(videoMdhd.duration) / videoMdhd.timescale;
            this.buildOffsetArrays();
            this.videoDigits = this.countDigits(this.videoSamples.length);
            this.soundDigits = this.countDigits(this.soundSamples.length);
            Mp4HeaderParser.MvhdBox mvhd = this.moov.mvhd;
            // For example, a 30,000,000-byte file with an mvhd duration of 180,000 at a timescale
            // of 1,000 gives 180 seconds. 30,000,000 / 180 = 166,666 bytes per second, cast to
            // int, and times 8 that is 1,333,328.
            this.bitrate = (int) (MainActivity.headerInfo.fileSize / (mvhd.duration / mvhd.timescale)) * 8;
            message.append("MP4 檔頭分析完成, Bitrate:[");
            message.append(this.bitrate);
            message.append("]");
        } catch (RuntimeException e) {
            this.errorMessage = "MP4 moov parse error: " + e;
            message.append("MP4 檔頭分析失敗: ");
            message.append(this.errorMessage);
        }
    }

    /**
     * Walks the children of one trak box, starting after its 8-byte header. Each child is copied
     * out whole, only tkhd and mdia are acted on, and any other child is stepped over by its
     * length.
     */
    private Mp4HeaderParser.TrakBox parseTrak(byte[] data) {
        String[] types = new String[]{"tkhd", "mdia"};
        Mp4HeaderParser.TrakBox trak = new Mp4HeaderParser.TrakBox();
        trak.size = (long) data.length;
        byte[] headerBytes = new byte[8];
        int offset = 8;

        while ((long) offset < trak.size) {
            System.arraycopy(data, offset, headerBytes, 0, 8);
            Mp4HeaderParser.BoxHeader header = this.parseBoxHeader(headerBytes);
            // Keeps every child inside the trak data and at least 8 bytes long, so the offset
            // always moves forward and the copies below stay in bounds.
            this.checkBoxLength(header, data.length, offset);
            byte[] boxData = new byte[(int) header.length];
            System.arraycopy(data, offset, boxData, 0, (int) header.length);

            for (int typeIndex = 0; typeIndex < 2; ++typeIndex) {
                if (header.type.equals(types[typeIndex])) {
                    switch (header.type) {
                        case "mdia":
                            trak.mdia = this.parseMdia(boxData);
                            break;
                        case "tkhd":
                            this.parseTkhd(boxData);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }

            offset = (int) ((long) offset + header.length);
        }

        Log.i("Http Parse Header", "TRAK:" + trak.size);
        return trak;
    }

    /**
     * Throws when a box is shorter than its own 8-byte header or runs past the end of its parent.
     * With a 100-byte parent and a child at offset 40, any length above 60 is rejected. The lower
     * bound also guarantees that each walking loop advances.
     */
    private void checkBoxLength(Mp4HeaderParser.BoxHeader header, int dataLength, int offset) {
        if (header.length < 8L || header.length > (long) (dataLength - offset)) {
            throw new IllegalArgumentException("Invalid box length: " + header.type + " " + header.length);
        }
    }

    /**
     * Checks that count entries of entrySize bytes fit between offset and the end of the box,
     * computing the product in long. In int, a count of 0x20000000 with 8-byte entries would wrap
     * to 0 and pass. A negative count comes from readInt on a stored value of 2^31 or more.
     */
    private int checkEntryCount(int count, int dataLength, int offset, int entrySize) {
        if (count < 0 || (long) count * entrySize > (long) (dataLength - offset)) {
            throw new IllegalArgumentException("Invalid entry count: " + count);
        }
        return count;
    }

    /**
     * Big-endian signed int from the first four bytes. For example, 00 00 01 00 gives 256, and FF
     * FF FF FF gives -1.
     */
    private int readInt(byte[] bytes) {
        return (bytes[0] & 255) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
    }

    /**
     * Big-endian decoding whose width is chosen by the array length: 4 bytes give an unsigned
     * value from 0 to 4,294,967,295, and any other length reads the first 8 bytes. An 8-byte value
     * with its top bit set comes out negative.
     */
    private long readUnsigned(byte[] bytes) {
        long value;
        if (bytes.length == 4) {
            value = (long) (bytes[0] & 255) << 24 | (long) (bytes[1] & 0xFF) << 16 | (long) (bytes[2] & 0xFF) << 8 | (long) (bytes[3] & 0xFF);
        } else {
            value = (long) (bytes[0] & 255) << 56 | (long) (bytes[1] & 0xFF) << 48 | (long) (bytes[2] & 0xFF) << 40 | (long) (bytes[3] & 0xFF) << 32 | (long) (bytes[4] & 0xFF) << 24 | (long) (bytes[5] & 0xFF) << 16 | (long) (bytes[6] & 0xFF) << 8 | (long) (bytes[7] & 0xFF);
        }

        return value;
    }

    private short readShort(byte[] bytes) {
        return (short) (bytes[0] << 8 | bytes[1]);
    }

    /**
     * Runs a RangeFetcher on a new thread and blocks in join until it ends, so the call is
     * synchronous. It returns the number of bytes read into buffer, which is 0 after an
     * IOException or a response code other than 200 or 206.
     */
    private int fetchData(String url, long start, long end, byte[] buffer) {
        RangeFetcher fetcher = this.new RangeFetcher();
        Thread thread = new Thread(fetcher);
        fetcher.setParams(url, start, end, buffer);
        thread.start();

        try {
            thread.join();
        } catch (Exception e) {
            Log.d(this.logTag, e.getMessage());
        }

        return fetcher.result;
    }

    /**
     * Yields one less than the number of decimal digits, but at least 1. For example, 5 and 50
     * give 1, 150 gives 2 and 12,000 gives 4.
     */
    private int countDigits(int value) {
        int digits = 1;

        while (true) {
            value /= 10;
            if (value < 10) {
                return digits;
            }

            ++digits;
        }
    }

    // Searches the sample table in steps of 10^depth; returns -1 before the first sample and -2 past the last one.
    private int findSampleIndex(Mp4HeaderParser.SampleRange[] samples, int from, int to, int depth, long position) {
        if (samples.length == 0 || position < samples[0].position) { // a track without samples: none to find
            return -1;
        }
        // -2 means the position is at or beyond the end byte of the last sample.
        if (position >= samples[samples.length - 1].position + samples[samples.length - 1].size) {
            return -2;
        }

        // Scans from `from` in strides of step samples. When the position lies strictly between
        // two stride points, the search recurses into that stride one depth lower, down to depth 0
        // where the stride is one sample. For 250 samples at depth 2 with the position inside
        // sample 137: the stride from 100 to 200 holds it, depth 1 narrows it to 130 to 140, and
        // depth 0 returns 137.
        int step = (int) Math.pow(10.0D, (double) depth);

        while (from < to) {
            int next = from + step;
            if (next < to) {
                if (position > samples[from].position && position < samples[next].position) {
                    if (depth == 0) {
                        return from;
                    }
                    return this.findSampleIndex(samples, from, next, depth - 1, position);
                }

                // A position at or before the start of samples[from] returns from, so a position
                // exactly on a sample start returns that sample.
                if (position <= samples[from].position) {
                    return from;
                }

                if (position <= samples[next].position) {
                    return next;
                }

                from = next;
                continue;
            }

            // When the next stride would reach `to`, the remainder is searched one depth lower,
            // and at depth 0 `from` is returned.
            if (depth == 0) {
                return from;
            }
            return this.findSampleIndex(samples, from, to, depth - 1, position);
        }

        return to;
    }

    // Walks the top-level boxes of the remote file and collects the known ones.
    private List<Mp4HeaderParser.BoxHeader> parseBoxes(String url, long fileLength) {
        List<Mp4HeaderParser.BoxHeader> list = new ArrayList();

        try {
            // Only these seven types are recorded. A box of any other type is still stepped over
            // by its size, so the walk reaches the boxes after it.
            String[] types = new String[]{"ftyp", "moov", "mdat", "free", "skip", "wide", "uuid"};
            Mp4HeaderParser.BoxHeader header;

            for (long position = 0L; position < fileLength; position += header.length) {
                byte[] headerBytes = new byte[8];
                long headerEnd = position + 7L;
                // Any non-null result from fetchRange ends the walk with an empty list, which the
                // constructor reports as a tag list error.
                if (MainActivity.fetchRange(url, position, headerEnd, headerBytes) != null) {
                    list.clear();
                    return list;
                }

                this.fetchData(url, position, headerEnd, new byte[8]);
                header = this.parseBoxHeader(headerBytes);
                boolean matched = false;

                for (int typeIndex = 0; typeIndex < 7; ++typeIndex) {
                    if (header.type.equals(types[typeIndex])) {
                        // An mdat size of 1 means the real size follows as a 64-bit value.
                        if (header.type.equals("mdat") && header.length == 1L) {
                            byte[] sizeBytes = new byte[8];
                            long sizeStart = position + 8L;
                            if (MainActivity.fetchRange(url, sizeStart, sizeStart + 7L, sizeBytes) != null) {
                                list.clear();
                                return list;
                            }

                            // The 8 bytes after the header hold the true box length as an unsigned
                            // 64-bit value. The loop then advances by that length, past the whole
                            // mdat.
                            header.length = this.readUnsigned(sizeBytes);
                        }

                        header.position = position;
                        list.add(header);
                        matched = true;
                        break;
                    }
                }

                // A size under 8, such as 0 or a 64-bit size marker of 1 on a box other than mdat,
                // would keep the position from moving past the header, so the walk ends with an
                // empty list.
                if (header.length < 8L) {
                    list.clear();
                    return list;
                }

                if (matched) {
                    Log.d(this.logTag, "TAG:[" + header.type + "] Pos:[" + position + "], len:(" + header.length + ")");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            list.clear();
        }

        return list;
    }

    /**
     * Reads the 4-byte big-endian unsigned size and the 4-character type from the first 8 bytes.
     * The type string uses the platform default charset, and position is left at 0 for parseBoxes
     * to set.
     */
    private Mp4HeaderParser.BoxHeader parseBoxHeader(byte[] data) {
        byte[] sizeBytes = new byte[4];
        Mp4HeaderParser.BoxHeader header = new Mp4HeaderParser.BoxHeader();
        System.arraycopy(data, 0, sizeBytes, 0, 4);
        header.length = this.readUnsigned(sizeBytes);
        byte[] typeBytes = new byte[4];
        System.arraycopy(data, 4, typeBytes, 0, 4);
        header.type = new String(typeBytes);
        return header;
    }

    /**
     * Copies both lists into new SampleRange arrays in the same order. An empty list gives a
     * zero-length array, for which findSampleIndex always returns -1.
     */
    private void buildOffsetArrays() {
        StringBuilder message = new StringBuilder();
        message.append("mp4header: vide_offsetlist.size(");
        message.append(this.videoOffsetList.size());
        message.append("), mp4header.soun_offsetlist.size(");
        message.append(this.soundOffsetList.size());
        message.append(")");
        Log.d(this.logTag, message.toString());
        int count = this.videoOffsetList.size();
        this.videoSamples = new Mp4HeaderParser.SampleRange[count];

        int index;
        for (index = 0; index < count; ++index) {
            this.videoSamples[index] = new Mp4HeaderParser.SampleRange();
            this.videoSamples[index].position = this.videoOffsetList.get(index).position;
            this.videoSamples[index].size = this.videoOffsetList.get(index).size;
        }

        count = this.soundOffsetList.size();
        this.soundSamples = new Mp4HeaderParser.SampleRange[count];

        for (index = 0; index < count; ++index) {
            this.soundSamples[index] = new Mp4HeaderParser.SampleRange();
            this.soundSamples[index].position = this.soundOffsetList.get(index).position;
            this.soundSamples[index].size = this.soundOffsetList.get(index).size;
        }

    }

    /**
     * Byte 8 is the version, bytes 9 to 11 the flags and bytes 12 to 15 the entry count, followed
     * by 8-byte big-endian chunk offsets from byte 16. The count is checked against the box length
     * before the array is allocated, so an impossible count throws instead of allocating.
     */
    private Mp4HeaderParser.Co64Box parseCo64(byte[] data) {
        Mp4HeaderParser.Co64Box box = new Mp4HeaderParser.Co64Box();
        int length = data.length;
        byte version = data[8];
        box.flags = new byte[3];
        System.arraycopy(data, 9, box.flags, 0, 3);
        byte[] countBytes = new byte[4];
        System.arraycopy(data, 12, countBytes, 0, 4);
        box.entryCount = this.checkEntryCount(this.readInt(countBytes), data.length, 16, 8);
        box.chunkOffsets = new long[box.entryCount];
        byte[] entryBytes = new byte[8];
        int offset = 16;

        for (int index = 0; index < box.entryCount; ++index) {
            System.arraycopy(data, offset, entryBytes, 0, 8);
            box.chunkOffsets[index] = this.readUnsigned(entryBytes);
            offset += 8;
        }

        return box;
    }

    /**
     * The handler type is at bytes 16 to 19 and the name fills everything after byte 32. The
     * method returns null for any handler other than vide or soun, which makes parseMdia skip that
     * track's minf and buildSampleTables skip the track. A box shorter than 32 bytes gives a
     * negative name length and throws NegativeArraySizeException, which parseMoovData reports.
     */
    private Mp4HeaderParser.HdlrBox parseHdlr(byte[] data) {
        Mp4HeaderParser.HdlrBox box = new Mp4HeaderParser.HdlrBox();
        box.size = (long) data.length;
        byte version = data[8];
        box.flags = new byte[3];
        System.arraycopy(data, 9, box.flags, 0, 3);
        box.preDefined = new byte[4];
        System.arraycopy(data, 12, box.preDefined, 0, 4);
        box.handlerType = new byte[4];
        System.arraycopy(data, 16, box.handlerType, 0, 4);
        box.reserved = new byte[12];
        System.arraycopy(data, 20, box.reserved, 0, 12);
        box.name = new byte[(int) (box.size - 32L)];
        System.arraycopy(data, 32, box.name, 0, (int) box.size - 32);
        String handlerType = new String(box.handlerType);
        StringBuilder message = new StringBuilder();
        message.append("HDLR type:");
        message.append(handlerType);
        Log.i("Parse Header", message.toString());
        if (!handlerType.equals("vide") && !handlerType.equals("soun")) {
            box = null;
        }

        return box;
    }

    /**
     * Version 1 uses 8-byte times and duration, while other versions use 4-byte ones, which moves
     * the timescale from byte 28 to byte 20 and the language from byte 40 to byte 28. The duration
     * is kept as raw bytes, so readUnsigned later picks 4- or 8-byte decoding from the array
     * length.
     */
    private Mp4HeaderParser.MdhdBox parseMdhd(byte[] data) {
        Mp4HeaderParser.MdhdBox box = new Mp4HeaderParser.MdhdBox();
        int length = data.length;
        box.version = data[8];
        box.flags = new byte[3];
        System.arraycopy(data, 9, box.flags, 0, 3);
        byte version = box.version;
        byte[] timescaleBytes;
        int offset;
        if (version == 1) {
            box.creationTime = new byte[8];
            System.arraycopy(data, 12, box.creationTime, 0, 8);
            box.modificationTime = new byte[8];
            System.arraycopy(data, 20, box.modificationTime, 0, 8);
            timescaleBytes = new byte[4];
            System.arraycopy(data, 28, timescaleBytes, 0, 4);
            box.timescale = this.readUnsigned(timescaleBytes);
            box.duration = new byte[8];
            System.arraycopy(data, 32, box.duration, 0, 8);
            offset = 40;
        } else {
            box.creationTime = new byte[4];
            System.arraycopy(data, 12, box.creationTime, 0, 4);
            box.modificationTime = new byte[4];
            System.arraycopy(data, 16, box.modificationTime, 0, 4);
            timescaleBytes = new byte[4];
            System.arraycopy(data, 20, timescaleBytes, 0, 4);
            box.timescale = this.readUnsigned(timescaleBytes);
            box.duration = new byte[4];
            System.arraycopy(data, 24, box.duration, 0, 4);
            offset = 28;
        }

        box.language = new byte[2];
        System.arraycopy(data, offset, box.language, 0, 2);
        box.preDefined = new byte[2];
        System.arraycopy(data, offset + 2, box.preDefined, 0, 2);
        return box;
    }

    /**
     * Children are handled in file order, so minf is parsed only when an accepted hdlr appeared
     * before it inside the same mdia.
     */
    private Mp4HeaderParser.MdiaBox parseMdia(byte[] data) {
        String[] types = new String[]{"mdhd", "hdlr", "minf"};
        Mp4HeaderParser.MdiaBox mdia = new Mp4HeaderParser.MdiaBox();
        mdia.size = (long) data.length;
        byte[] headerBytes = new byte[8];
        int offset = 8;

        while ((long) offset < mdia.size) {
            System.arraycopy(data, offset, headerBytes, 0, 8);
            Mp4HeaderParser.BoxHeader header = this.parseBoxHeader(headerBytes);
            this.checkBoxLength(header, data.length, offset);
            byte[] boxData = new byte[(int) header.length];
            System.arraycopy(data, offset, boxData, 0, (int) header.length);

            for (int typeIndex = 0; typeIndex < 3; ++typeIndex) {
                if (header.type.equals(types[typeIndex])) {
                    switch (header.type) {
                        case "hdlr":
                            mdia.hdlr = this.parseHdlr(boxData);
                            break;
                        case "mdhd":
                            mdia.mdhd = this.parseMdhd(boxData);
                            break;
                        case "minf":
                            // Only tracks with a video or sound handler get their sample tables parsed.
                            if (mdia.hdlr != null) {
                                mdia.minf = this.parseMinf(boxData);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }

            offset = (int) ((long) offset + header.length);
        }

        return mdia;
    }

    /**
     * Only stbl is kept. A minf without one leaves stbl null, and buildSampleTables then fails
     * with a NullPointerException that parseMoovData reports as a parse error.
     */
    private Mp4HeaderParser.MinfBox parseMinf(byte[] data) {
        String[] types = new String[]{"stbl"};
        Mp4HeaderParser.MinfBox minf = new Mp4HeaderParser.MinfBox();
        minf.size = (long) data.length;
        byte[] headerBytes = new byte[8];
        int offset = 8;

        while ((long) offset < minf.size) {
            System.arraycopy(data, offset, headerBytes, 0, 8);
            Mp4HeaderParser.BoxHeader header = this.parseBoxHeader(headerBytes);
            this.checkBoxLength(header, data.length, offset);
            byte[] boxData = new byte[(int) header.length];
            System.arraycopy(data, offset, boxData, 0, (int) header.length);

            for (int typeIndex = 0; typeIndex < 1; ++typeIndex) {
                if (header.type.equals(types[typeIndex])) {
                    if (header.type.equals("stbl")) {
                        minf.stbl = this.parseStbl(boxData);
                    }
                    break;
                }
            }

            offset = (int) ((long) offset + header.length);
        }

        return minf;
    }

    /**
     * tracks stays null until the first trak box, so a moov without any trak makes
     * buildSampleTables throw, which is reported as a parse error. start is not assigned anywhere
     * in this class, so the logged start is 0.
     */
    private Mp4HeaderParser.MoovBox parseMoov(byte[] data) {
        String[] types = new String[]{"mvhd", "trak"};
        Mp4HeaderParser.MoovBox moovBox = new Mp4HeaderParser.MoovBox();
        moovBox.size = (long) data.length;
        byte[] headerBytes = new byte[8];
        Mp4HeaderParser.BoxHeader header;

        for (long offset = 8L; offset < (long) data.length; offset += header.length) {
            System.arraycopy(data, (int) offset, headerBytes, 0, 8);
            header = this.parseBoxHeader(headerBytes);
            this.checkBoxLength(header, data.length, (int) offset);
            byte[] boxData = new byte[(int) header.length];
            System.arraycopy(data, (int) offset, boxData, 0, (int) header.length);

            for (int typeIndex = 0; typeIndex < 2; ++typeIndex) {
                if (header.type.equals(types[typeIndex])) {
                    switch (header.type) {
                        case "mvhd":
                            moovBox.mvhd = this.parseMvhd(boxData);
                            break;
                        case "trak":
                            if (moovBox.tracks == null) {
                                moovBox.tracks = new ArrayList();
                            }

                            moovBox.tracks.add(this.parseTrak(boxData));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }

        StringBuilder message = new StringBuilder();
        message.append("MOOV:");
        message.append(moovBox.start);
        message.append(" / ");
        message.append(moovBox.size);
        Log.i("Http Parse Header", message.toString());
        return moovBox;
    }

    /**
     * Uses the same version split as mdhd, but decodes both the timescale and the duration to
     * numbers, because parseMoovData divides by them. A version 0 box needs at least 108 bytes (28
     * + 4 + 2 + 70 + 4) and a version 1 box 120. Shorter data throws an
     * ArrayIndexOutOfBoundsException from System.arraycopy.
     */
    private Mp4HeaderParser.MvhdBox parseMvhd(byte[] data) {
        Mp4HeaderParser.MvhdBox box = new Mp4HeaderParser.MvhdBox();
        int length = data.length;
        box.version = data[8];
        box.flags = new byte[3];
        System.arraycopy(data, 9, box.flags, 0, 3);
        byte[] valueBytes;
        int offset;
        byte version = box.version;
        if (version == 1) {
            box.creationTime = new byte[8];
            System.arraycopy(data, 12, box.creationTime, 0, 8);
            box.modificationTime = new byte[8];
            System.arraycopy(data, 20, box.modificationTime, 0, 8);
            valueBytes = new byte[4];
            System.arraycopy(data, 28, valueBytes, 0, 4);
            box.timescale = this.readUnsigned(valueBytes);
            valueBytes = new byte[8];
            System.arraycopy(data, 32, valueBytes, 0, 8);
            box.duration = this.readUnsigned(valueBytes);
            offset = 40;
        } else {
            box.creationTime = new byte[4];
            System.arraycopy(data, 12, box.creationTime, 0, 4);
            box.modificationTime = new byte[4];
            System.arraycopy(data, 16, box.modificationTime, 0, 4);
            valueBytes = new byte[4];
            System.arraycopy(data, 20, valueBytes, 0, 4);
            box.timescale = this.readUnsigned(valueBytes);
            valueBytes = new byte[4];
            System.arraycopy(data, 24, valueBytes, 0, 4);
            box.duration = this.readUnsigned(valueBytes);
            offset = 28;
        }

        byte[] rateBytes = new byte[4];
        System.arraycopy(data, offset, rateBytes, 0, 4);
        this.readUnsigned(rateBytes);
        offset += 4;
        System.arraycopy(data, offset, new byte[2], 0, 2);
        this.readShort(rateBytes);
        offset += 2;
        box.tail = new byte[70];
        System.arraycopy(data, offset, box.tail, 0, 70);
        byte[] nextTrackBytes = new byte[4];
        System.arraycopy(data, offset + 70, nextTrackBytes, 0, 4);
        this.readInt(nextTrackBytes);
        return box;
    }

    /**
     * Collects stsc, stsz and stco or co64 into the box, and buildSampleTables needs stsc and stsz
     * to be present. A type that appears twice is replaced by the later box.
     */
    private Mp4HeaderParser.StblBox parseStbl(byte[] data) {
        String[] types = new String[]{"stsc", "stts", "stss", "stsz", "stco", "co64"};
        Mp4HeaderParser.StblBox stbl = new Mp4HeaderParser.StblBox();
        stbl.size = (long) data.length;
        byte[] headerBytes = new byte[8];
        int offset = 8;

        while ((long) offset < stbl.size) {
            System.arraycopy(data, offset, headerBytes, 0, 8);
            Mp4HeaderParser.BoxHeader header = this.parseBoxHeader(headerBytes);
            this.checkBoxLength(header, data.length, offset);
            byte[] boxData = new byte[(int) header.length];
            System.arraycopy(data, offset, boxData, 0, (int) header.length);

            for (int typeIndex = 0; typeIndex < 6; ++typeIndex) {
                if (header.type.equals(types[typeIndex])) {
                    switch (header.type) {
                        case "co64":
                            stbl.co64 = this.parseCo64(boxData);
                            break;
                        case "stco":
                            stbl.stco = this.parseStco(boxData);
                            break;
                        case "stsc":
                            stbl.stsc = this.parseStsc(boxData);
                            break;
                        case "stss":
                            this.parseStss(boxData);
                            break;
                        case "stsz":
                            stbl.stsz = this.parseStsz(boxData);
                            break;
                        case "stts":
                            this.parseStts(boxData);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }

            offset = (int) ((long) offset + header.length);
        }

        return stbl;
    }

    /**
     * Each 4-byte unsigned offset is widened to long, so offsets of 2^31 and above stay positive.
     */
    private Mp4HeaderParser.StcoBox parseStco(byte[] data) {
        Mp4HeaderParser.StcoBox box = new Mp4HeaderParser.StcoBox();
        int length = data.length;
        byte version = data[8];
        box.flags = new byte[3];
        System.arraycopy(data, 9, box.flags, 0, 3);
        byte[] countBytes = new byte[4];
        System.arraycopy(data, 12, countBytes, 0, 4);
        box.entryCount = this.checkEntryCount(this.readInt(countBytes), data.length, 16, 4);
        box.chunkOffsets = new long[box.entryCount];
        byte[] entryBytes = new byte[4];
        int offset = 16;

        for (int index = 0; index < box.entryCount; ++index) {
            System.arraycopy(data, offset, entryBytes, 0, 4);
            box.chunkOffsets[index] = this.readUnsigned(entryBytes);
            offset += 4;
        }

        return box;
    }

    /**
     * Each 12-byte entry holds a first chunk number, which counts from 1, a sample count per chunk
     * and a sample description index, stored in three parallel arrays.
     */
    private Mp4HeaderParser.StscBox parseStsc(byte[] data) {
        Mp4HeaderParser.StscBox box = new Mp4HeaderParser.StscBox();
        int length = data.length;
        byte version = data[8];
        box.flags = new byte[3];
        System.arraycopy(data, 9, box.flags, 0, 3);
        byte[] countBytes = new byte[4];
        System.arraycopy(data, 12, countBytes, 0, 4);
        box.entryCount = this.checkEntryCount(this.readInt(countBytes), data.length, 16, 12);
        box.firstChunks = new int[box.entryCount];
        box.samplesPerChunk = new int[box.entryCount];
        box.sampleDescIndexes = new int[box.entryCount];
        byte[] entryBytes = new byte[4];
        int offset = 16;

        for (int index = 0; index < box.entryCount; ++index) {
            System.arraycopy(data, offset, entryBytes, 0, 4);
            box.firstChunks[index] = this.readInt(entryBytes);
            int next = offset + 4;
            System.arraycopy(data, next, entryBytes, 0, 4);
            box.samplesPerChunk[index] = this.readInt(entryBytes);
            next += 4;
            System.arraycopy(data, next, entryBytes, 0, 4);
            box.sampleDescIndexes[index] = this.readInt(entryBytes);
            offset = next + 4;
        }

        return box;
    }

    private Mp4HeaderParser.StssBox parseStss(byte[] data) {
        Mp4HeaderParser.StssBox box = new Mp4HeaderParser.StssBox();
        int length = data.length;
        byte version = data[8];
        box.flags = new byte[3];
        System.arraycopy(data, 9, box.flags, 0, 3);
        byte[] countBytes = new byte[4];
        System.arraycopy(data, 12, countBytes, 0, 4);
        box.entryCount = this.checkEntryCount(this.readInt(countBytes), data.length, 16, 4);
        box.syncSamples = new int[box.entryCount];
        byte[] entryBytes = new byte[4];
        int offset = 16;

        for (int index = 0; index < box.entryCount; ++index) {
            System.arraycopy(data, offset, entryBytes, 0, 4);
            box.syncSamples[index] = this.readInt(entryBytes);
            offset += 4;
        }

        return box;
    }

    /**
     * A nonzero sampleSize is the size of every sample. The table of sampleCount 4-byte sizes from
     * byte 20 is read by buildSampleTables only when sampleSize is 0.
     */
    private Mp4HeaderParser.StszBox parseStsz(byte[] data) {
        Mp4HeaderParser.StszBox box = new Mp4HeaderParser.StszBox();
        int length = data.length;
        byte version = data[8];
        box.flags = new byte[3];
        System.arraycopy(data, 9, box.flags, 0, 3);
        byte[] valueBytes = new byte[4];
        System.arraycopy(data, 12, valueBytes, 0, 4);
        box.sampleSize = this.readInt(valueBytes);
        System.arraycopy(data, 16, valueBytes, 0, 4);
        box.sampleCount = this.checkEntryCount(this.readInt(valueBytes), data.length, 20, 4);
        box.sampleSizes = new int[box.sampleCount];
        byte[] entryBytes = new byte[4];
        int offset = 20;

        for (int index = 0; index < box.sampleCount; ++index) {
            System.arraycopy(data, offset, entryBytes, 0, 4);
            box.sampleSizes[index] = this.readInt(entryBytes);
            offset += 4;
        }

        return box;
    }

    /**
     * Each 8-byte entry is a sample count and a sample delta, both read as unsigned 32-bit values.
     */
    private Mp4HeaderParser.SttsBox parseStts(byte[] data) {
        Mp4HeaderParser.SttsBox box = new Mp4HeaderParser.SttsBox();
        int length = data.length;
        byte version = data[8];
        box.flags = new byte[3];
        System.arraycopy(data, 9, box.flags, 0, 3);
        byte[] countBytes = new byte[4];
        System.arraycopy(data, 12, countBytes, 0, 4);
        box.entryCount = this.checkEntryCount(this.readInt(countBytes), data.length, 16, 8);
        box.sampleCounts = new long[box.entryCount];
        box.sampleDeltas = new long[box.entryCount];
        byte[] entryBytes = new byte[4];
        int offset = 16;

        for (int index = 0; index < box.entryCount; ++index) {
            System.arraycopy(data, offset, entryBytes, 0, 4);
            box.sampleCounts[index] = this.readUnsigned(entryBytes);
            int next = offset + 4;
            System.arraycopy(data, next, entryBytes, 0, 4);
            box.sampleDeltas[index] = this.readUnsigned(entryBytes);
            offset = next + 4;
        }

        return box;
    }

    /**
     * Version 1 uses 8-byte times and duration, which moves the track id from byte 24 to byte 32
     * and the matrix start from byte 46 to byte 58.
     */
    private Mp4HeaderParser.TkhdBox parseTkhd(byte[] data) {
        Mp4HeaderParser.TkhdBox box = new Mp4HeaderParser.TkhdBox();
        int length = data.length;
        box.version = data[8];
        box.flags = new byte[3];
        System.arraycopy(data, 9, box.flags, 0, 3);
        byte[] valueBytes;
        int offset;
        byte version = box.version;
        if (version == 1) {
            box.creationTime = new byte[8];
            System.arraycopy(data, 12, box.creationTime, 0, 8);
            box.modificationTime = new byte[8];
            System.arraycopy(data, 20, box.modificationTime, 0, 8);
            valueBytes = new byte[4];
            System.arraycopy(data, 28, valueBytes, 0, 4);
            this.readInt(valueBytes);
            box.trackId = new byte[4];
            System.arraycopy(data, 32, box.trackId, 0, 4);
            box.duration = new byte[8];
            System.arraycopy(data, 36, box.duration, 0, 8);
            offset = 44;
        } else {
            box.creationTime = new byte[4];
            System.arraycopy(data, 12, box.creationTime, 0, 4);
            box.modificationTime = new byte[4];
            System.arraycopy(data, 16, box.modificationTime, 0, 4);
            valueBytes = new byte[4];
            System.arraycopy(data, 20, valueBytes, 0, 4);
            this.readInt(valueBytes);
            box.trackId = new byte[4];
            System.arraycopy(data, 24, box.trackId, 0, 4);
            box.duration = new byte[4];
            System.arraycopy(data, 28, box.duration, 0, 4);
            offset = 32;
        }

        box.reserved = new byte[12];
        System.arraycopy(data, offset, box.reserved, 0, 12);
        this.readShort(new byte[2]);
        offset = offset + 12 + 2;
        box.matrix = new byte[36];
        System.arraycopy(data, offset, box.matrix, 0, 36);
        offset += 36;
        valueBytes = new byte[4];
        System.arraycopy(data, offset, valueBytes, 0, 4);
        this.readInt(valueBytes);
        valueBytes = new byte[4];
        System.arraycopy(data, offset + 4, valueBytes, 0, 4);
        this.readInt(valueBytes);
        return box;
    }

    /**
     * Returns the first entry of that type, or null if there is none. Because parseBoxes records
     * only seven types, any other type always gives null.
     */
    public Mp4HeaderParser.BoxHeader findBox(List<Mp4HeaderParser.BoxHeader> list, String type) {
        for (int index = 0; index < list.size(); ++index) {
            if (list.get(index).type.equals(type)) {
                return list.get(index);
            }
        }

        return null;
    }

    // Expands the chunk and sample tables of every video and sound track into file offset ranges.
    public void buildSampleTables() {
        for (int trackIndex = 0; trackIndex < this.moov.tracks.size(); ++trackIndex) {
            Mp4HeaderParser.TrakBox trak = this.moov.tracks.get(trackIndex);
            Mp4HeaderParser.HdlrBox hdlr = trak.mdia.hdlr;
            if (hdlr != null) {
                String handlerType = new String(hdlr.handlerType);
                // With several video tracks, the last one sets videoTrackIndex, while the samples
                // of all of them go into videoOffsetList.
                if (handlerType.equals("vide") || handlerType.equals("soun")) {
                    if (handlerType.equals("vide")) {
                        this.videoTrackIndex = trackIndex;
                    }

                    Mp4HeaderParser.StblBox stbl = trak.mdia.minf.stbl;
                    Mp4HeaderParser.StcoBox stco = stbl.stco;
                    int chunkCount;
                    // stco is preferred over co64 when both are present. With neither, chunkCount
                    // is 0 and every sample offset is counted from 0.
                    if (stco != null) {
                        chunkCount = stco.entryCount;
                    } else {
                        Mp4HeaderParser.Co64Box co64 = stbl.co64;
                        chunkCount = co64 != null ? co64.entryCount : 0;
                    }

                    int stscCount = stbl.stsc.entryCount;
                    int chunk = 0;
                    int sample = 0;

                    for (int entry = 0; entry < stscCount; ++entry) {
                        // chunk is a 0-based index while firstChunks counts from 1, hence the
                        // minus one. For example, firstChunks of 1 and 3 with 5 chunks: entry 0
                        // covers chunk indexes 0 and 1 (lastChunk = 3 - 1 = 2), and entry 1 covers
                        // 2, 3 and 4 up to chunkCount.
                        int lastChunk = entry == stscCount - 1 ? chunkCount : trak.mdia.minf.stbl.stsc.firstChunks[entry + 1] - 1;

                        for (; chunk < lastChunk; ++chunk) {
                            long offset = 0L;
                            Mp4HeaderParser.StblBox chunkStbl = trak.mdia.minf.stbl;
                            Mp4HeaderParser.StcoBox chunkStco = chunkStbl.stco;
                            if (chunkStco != null) {
                                offset = chunkStco.chunkOffsets[chunk];
                            } else {
                                Mp4HeaderParser.Co64Box chunkCo64 = chunkStbl.co64;
                                if (chunkCo64 != null) {
                                    offset = chunkCo64.chunkOffsets[chunk];
                                }
                            }

                            int samplesPerChunk = chunkStbl.stsc.samplesPerChunk[entry];

                            // Samples in a chunk lie back to back from the chunk offset, so each
                            // position is the previous position plus the previous sample's size.
                            for (int chunkSample = 0; chunkSample < samplesPerChunk; ++chunkSample) {
                                Mp4HeaderParser.StszBox stsz = trak.mdia.minf.stbl.stsz;
                                // sample counts across all chunks of the track. Stopping at
                                // stsz.sampleCount keeps an stsc that promises more samples from
                                // reading past sampleSizes.
                                if (sample >= stsz.sampleCount) {
                                    break;
                                }

                                int sampleSize = stsz.sampleSize;
                                if (sampleSize == 0) {
                                    sampleSize = stsz.sampleSizes[sample];
                                }

                                Mp4HeaderParser.SampleRange range = new Mp4HeaderParser.SampleRange();
                                range.position = offset;
                                long size = range.size = sampleSize;
                                if (handlerType.equals("vide")) {
                                    this.videoOffsetList.add(range);
                                } else if (handlerType.equals("soun")) {
                                    this.soundOffsetList.add(range);
                                }

                                offset += size;
                                ++sample;
                            }
                        }
                    }
                }
            }
        }

    }

    // Removes the XOR mask from the video and sound samples that overlap the given chunk of the file.
    public void decryptBuffer(byte[] previous, byte[] buffer, int chunkIndex) {
        // buffer holds the file range from start up to start + chunkSize, and previous holds the
        // chunk before it, which supplies the key byte for samples that began earlier.
        int size = this.chunkSize;
        long start = (long) chunkIndex * size;
        int first = this.findSampleIndex(this.videoSamples, 0, this.videoSamples.length, this.videoDigits, start);
        if (first > 0) {
            // When the found sample ends before start, the search landed on the sample before this
            // chunk, so the next one is taken.
            if (this.videoSamples[first].position + this.videoSamples[first].size < start) {
                ++first;
            }
        }

        long end = start + size;
        int last = this.findSampleIndex(this.videoSamples, 0, this.videoSamples.length, this.videoDigits, end);
        // When at least one end falls inside the sample range, a negative first becomes sample 0
        // and a negative last becomes the final sample.
        if (first >= 0 || last >= 0) {
            if (first < 0) {
                first = 0;
            }

            if (last < 0) {
                last = this.videoSamples.length - 1;
            }

            for (; first < last + 1; ++first) {
                // Each sample keeps its first four bytes unmasked and holds its key byte at sample
                // offset 4. Every byte after the key byte is XORed with keyByte ^ xorKey[0]. front
                // is the number of the sample's bytes that lay in earlier chunks.
                if (this.videoSamples[first].position < start) {
                    int front = (int) (start - this.videoSamples[first].position);
                    // remaining is the count of sample bytes at the start of buffer. For example,
                    // a 300-byte sample with front 100 gives 200, so buffer[0] to buffer[199] are
                    // unmasked.
                    int remaining = (int) Math.min(this.videoSamples[first].size - front, size); // within this chunk
                    byte keyByte;
                    int from;
                    // front of 5 or more means the key byte was in the previous chunk, at index
                    // chunkSize - front + 4, and masking starts at buffer[0]. For example, a
                    // sample that began 100 bytes before this chunk has its key at
                    // previous[1,048,576 - 100 + 4] = previous[1,048,480].
                    if (front >= 5) {
                        int keyIndex = this.chunkSize - front + 4;
                        if (keyIndex < 0) {
                            Log.d(this.logTag, "vide_offset_array(" + first + ") " + this.videoSamples[first].position + "," + this.videoSamples[first].size + ", front=" + front);
                            continue; // its key byte is before the previous chunk: not here to read
                        }

                        keyByte = previous[keyIndex];
                        from = 0;
                    } else {
                        int keyIndex = 4 - front;
                        keyByte = buffer[keyIndex];
                        from = keyIndex + 1;
                    }

                    byte mask = (byte) (keyByte ^ this.xorKey[0]);
                    for (; from < remaining; ++from) {
                        buffer[from] ^= mask;
                    }
                } else {
                    // For a sample starting inside this chunk, offset is its index in buffer, and
                    // the unmasked run stops at the sample end or the chunk end, whichever comes
                    // first.
                    int offset = (int) (this.videoSamples[first].position - start);
                    if (offset < 0) {
                        Log.d(this.logTag, "vide_offset_array(" + first + ") " + this.videoSamples[first].position + "," + this.videoSamples[first].size + ", position=" + start);
                    }

                    int stop = (int) (offset + this.videoSamples[first].size);
                    int limit = this.chunkSize;
                    if (stop > limit) {
                        stop = limit;
                    }

                    limit -= 4;
                    // The key byte at offset + 4 must lie inside this buffer. A sample starting in
                    // the last 4 bytes is handled by the next chunk, where its front is between 1
                    // and 4. For example, a 50-byte sample at offset 1,000 has its key at
                    // buffer[1,004] and unmasks buffer[1,005] to buffer[1,049].
                    if (offset < limit) {
                        offset += 4;
                        byte mask = (byte) (buffer[offset] ^ this.xorKey[0]);
                        while (++offset < stop) {
                            buffer[offset] ^= mask;
                        }
                    }
                }
            }
        }

        // Sound samples go through the same steps and the same key layout, using soundSamples and
        // soundDigits.
        int firstSound = this.findSampleIndex(this.soundSamples, 0, this.soundSamples.length, this.soundDigits, start);
        if (firstSound > 0) {
            if (this.soundSamples[firstSound].position + this.soundSamples[firstSound].size < start) {
                ++firstSound;
            }
        }

        int lastSound = this.findSampleIndex(this.soundSamples, 0, this.soundSamples.length, this.soundDigits, end);
        if (firstSound >= 0 || lastSound >= 0) {
            if (firstSound < 0) {
                firstSound = 0;
            }

            if (lastSound < 0) {
                lastSound = this.soundSamples.length - 1;
            }

            for (; firstSound < lastSound + 1; ++firstSound) {
                if (this.soundSamples[firstSound].position < start) {
                    int front = (int) (start - this.soundSamples[firstSound].position);
                    int remaining = (int) Math.min(this.soundSamples[firstSound].size - front, size); // within this chunk
                    byte keyByte;
                    int from;
                    if (front >= 5) {
                        int keyIndex = this.chunkSize - front + 4;
                        if (keyIndex < 0) {
                            Log.d(this.logTag, "soun_offset_array(" + firstSound + ") " + this.soundSamples[firstSound].position + "," + this.soundSamples[firstSound].size + ", front=" + front + ", position=" + start);
                            continue; // its key byte is before the previous chunk: not here to read
                        }

                        keyByte = previous[keyIndex];
                        from = 0;
                    } else {
                        int keyIndex = 4 - front;
                        keyByte = buffer[keyIndex];
                        from = keyIndex + 1;
                    }

                    byte mask = (byte) (keyByte ^ this.xorKey[0]);
                    for (; from < remaining; ++from) {
                        buffer[from] ^= mask;
                    }
                } else {
                    int offset = (int) (this.soundSamples[firstSound].position - start);
                    if (offset < 0) {
                        Log.d(this.logTag, "soun_offset_array(" + firstSound + ") " + this.soundSamples[firstSound].position + "," + this.soundSamples[firstSound].size + ", position=" + start);
                    }

                    int stop = (int) (offset + this.soundSamples[firstSound].size);
                    int limit = this.chunkSize;
                    if (stop > limit) {
                        stop = limit;
                    }

                    limit -= 4;
                    if (offset < limit) {
                        offset += 4;
                        byte mask = (byte) (buffer[offset] ^ this.xorKey[0]);
                        while (++offset < stop) {
                            buffer[offset] ^= mask;
                        }
                    }
                }
            }
        }
    }

    /**
     * position is an absolute file byte offset and size a byte count, taken from the chunk offset
     * table and stsz.
     */
    public class SampleRange {
        long position;
        long size;
    }

    public class Co64Box {
        byte[] flags;
        int entryCount;
        long[] chunkOffsets;
    }

    public class StcoBox {
        byte[] flags;
        int entryCount;
        long[] chunkOffsets;
    }

    /**
     * sampleSize is the shared size when nonzero; sampleSizes is indexed by track-wide sample
     * number.
     */
    public class StszBox {
        int sampleSize;
        int sampleCount;
        byte[] flags;
        int[] sampleSizes;
    }

    public class StssBox {
        byte[] flags;
        int entryCount;
        int[] syncSamples;
    }

    public class SttsBox {
        byte[] flags;
        int entryCount;
        long[] sampleCounts;
        long[] sampleDeltas;
    }

    /**
     * Parallel arrays, one element per stsc entry, read by buildSampleTables with the same entry
     * index.
     */
    public class StscBox {
        byte[] flags;
        int entryCount;
        int[] firstChunks;
        int[] samplesPerChunk;
        int[] sampleDescIndexes;
    }

    public class HdlrBox {
        byte[] flags;
        byte[] reserved;
        byte[] handlerType;
        byte[] name;
        byte[] preDefined;
        long size;
    }

    /**
     * duration is 4 or 8 raw bytes depending on version, decoded later by readUnsigned.
     */
    public class MdhdBox {
        byte version;
        byte[] flags;
        byte[] creationTime;
        byte[] modificationTime;
        long timescale;
        byte[] duration;
        byte[] language;
        byte[] preDefined;
    }

    public class StblBox {
        long size;
        Mp4HeaderParser.StscBox stsc;
        Mp4HeaderParser.StszBox stsz;
        Mp4HeaderParser.StcoBox stco;
        Mp4HeaderParser.Co64Box co64;
    }

    public class MinfBox {
        long size;
        Mp4HeaderParser.StblBox stbl;
    }

    public class MdiaBox {
        long size;
        Mp4HeaderParser.MdhdBox mdhd;
        Mp4HeaderParser.HdlrBox hdlr;
        Mp4HeaderParser.MinfBox minf;
    }

    public class TrakBox {
        long size;
        Mp4HeaderParser.MdiaBox mdia;
    }

    public class TkhdBox {
        byte version;
        byte[] flags;
        byte[] creationTime;
        byte[] modificationTime;
        byte[] trackId;
        byte[] duration;
        byte[] reserved;
        byte[] matrix;
    }

    public class MvhdBox {
        byte version;
        byte[] flags;
        byte[] creationTime;
        byte[] modificationTime;
        long timescale;
        long duration;
        byte[] tail;
    }

    public class MoovBox {
        long start;
        long size;
        Mp4HeaderParser.MvhdBox mvhd;
        List<Mp4HeaderParser.TrakBox> tracks;
    }

    /**
     * length includes the 8-byte header, or the 16-byte header when read from a 64-bit size.
     * position is set only by parseBoxes and stays 0 for nested boxes.
     */
    public class BoxHeader {
        long length;
        String type;
        long position;
    }

    /**
     * Carries one request to a worker thread. The fields are volatile, so the values set by
     * setParams and the result written in run are seen across threads.
     */
    private class RangeFetcher implements Runnable {
        private volatile long end;
        private volatile byte[] buffer;
        private volatile String url;
        public volatile int result;
        private volatile long start;

        /**
         * Asks for the inclusive range from start to end, accepts a 200 or 206 response and reads
         * until end - start + 1 bytes have arrived or the stream ends. It returns the number of
         * bytes read, 0 for any other response code, and 0 after an IOException.
         */
        private int downloadRange(String url, long start, long end, byte[] buffer) {
            long total;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // An empty Accept-Encoding asks the server not to compress the body, so the bytes
                // read match the file bytes.
                connection.setRequestProperty("Accept-Encoding", "");
                connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
                connection.connect();
                int respCode = connection.getResponseCode();
                total = 0;
                if (respCode == 200 || respCode == 206) {
                    InputStream inputStream = connection.getInputStream();
                    long expected = end - start + 1;
                    while (total < expected) {
                        // Each read fills buffer at the running total. For example, an 8-byte
                        // range that arrives as 5 and then 3 bytes ends with total 8.
                        long nread = (long) inputStream.read(buffer, (int) total, (int) (expected - total));
                        if (nread > -1) {
                            total += nread;
                            continue;
                        }
                        // A stream that ends exactly at the file size is logged as end of file,
                        // and any other short read is logged with the expected and received
                        // counts.
                        if (start + total == MainActivity.headerInfo.fileSize) {
                            Log.d(logTag, "GetURLdata(" + start + "~" + end + ") error: end of file!");
                        } else {
                            Log.d(logTag, "GetURLdata(" + start + "~" + end + ") error: " + expected + "/" + total);
                        }
                        break;
                    }
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
            return (int) total;
        }

        /**
         * Must be called before the thread starts, because run reads these fields once.
         */
        public void setParams(String url, long start, long end, byte[] buffer) {
            this.url = url;
            this.start = start;
            this.end = end;
            this.buffer = buffer;
        }

        @Override
        public void run() {
            this.result = downloadRange(this.url, this.start, this.end, this.buffer);
        }
    }
}
