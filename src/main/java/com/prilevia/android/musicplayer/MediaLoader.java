/*
 * Serves an MP3 or MP4 file to the Android media framework through MediaDataSource, undoing a
 * per-chunk XOR encoding as bytes are read. The constructor opens the file and picks the MP3 or
 * MP4 path from the URI suffix. startProgress then parses the file on a background thread into
 * chunk or frame positions, and getProgress reports that work. readAt widens each request to whole
 * chunks or frames, reads them through the shared descriptor, decodes them in a scratch buffer and
 * copies out only the bytes asked for. In compare mode every read is also checked against a
 * reference file and any differences are logged.
 */
package com.prilevia.android.musicplayer;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

public class MediaLoader extends MediaDataSource {
    Uri uri;
    public FileDescriptor fileDescriptor;
    public ParcelFileDescriptor pfd = null;
    /**
     * Taken from the header info rather than from the descriptor; every read in readAt is clipped
     * to it.
     */
    long fileSize;

    String logTag = "VideoDataSource";
    byte[] buffer;
    /**
     * Set from the URI suffix, ignoring case; it selects which parser, which readAt branch and
     * which close branch apply.
     */
    public Boolean isMp4;

    Mp4Parser mp4Parser;
    Mp3HeaderParser mp3Parser;

    /**
     * One encoded region of the file as an absolute byte offset and length; the byte at offset+4
     * yields the XOR byte for the rest of the region.
     */
    public static class ChunkEntry {
        long offset;
        long size;
    }

    /**
     * Filled by progressTask for MP4 files and null until parsing succeeds; readAt's MP4 path
     * indexes both arrays and needs them non-empty.
     */
    public ChunkEntry[] videoChunks;
    public ChunkEntry[] soundChunks;
    public ChunkEntry[] chunks;
    byte[] compareBuffer = null;
    public ParcelFileDescriptor comparePfd;
    public FileDescriptor compareFileDescriptor;

    /**
     * Only the first byte is ever used, by both fixFrames and applyXor.
     */
    private byte[] xorKey;

    private Context context;

    public String errorMessage;

    /**
     * MP3 only: the audio start position and the expected frame length, both set by progressTask.
     */
    long mdatOffset,  mdatSize;

    /**
     * Errors while opening are only logged, so the object is still built and later calls see
     * whatever fields stayed unset.
     */
    public MediaLoader(DocumentFile doc, Context context) {
        this.context = context;

        uri = doc.getUri();
        if (uri.toString().toLowerCase().endsWith(".mp4")) {
            isMp4 = true;
            mp4Parser = new Mp4Parser(this.context, uri);
        } else {
            isMp4 = false;
            mp3Parser = new Mp3HeaderParser(this.context, uri);
            // Instance initializers run before the constructor body, so the progress = 0 declared
            // further down does not overwrite this 1.
            progress = 1;
        }


        try {
            pfd = this.context.getContentResolver().openFileDescriptor(uri, "r");
            fileDescriptor = pfd.getFileDescriptor();


            if (MainActivity.appOptions.compareFileMode && MainActivity.orgDoc.exists()) {
                Uri orgUri = MainActivity.orgDoc.getUri();
                comparePfd = this.context.getContentResolver().openFileDescriptor(orgUri, "r");
                compareFileDescriptor = comparePfd.getFileDescriptor();
            }

            xorKey = MainActivity.headerInfo.vendor.getBytes();
            fileSize = MainActivity.headerInfo.fileSize;

        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }

    /**
     * Returns 1 for n below 100 and one less than the digit count above that. For example, 1000
     * gives 3 and 250 gives 2. findChunk uses the result as the exponent of its first step size.
     */
    private int digitCount(int n) {
        int count = 1;
        n /= 10;
        while (n >= 10) {
            count++;
            n /= 10;
        }
        return count;
    }

    // Searches the sorted chunk offsets in decimal steps, narrowing the step on each recursion.
    private int findChunk(ChunkEntry[] videoChunks, int startIndex, int endIndex, int digitCount, long position) {
        // With 1000 chunks the first pass steps 1000 entries at a time. Each recursion divides the
        // step by ten until it scans one entry at a time.
        int step = (int) Math.pow(10, digitCount);
        int nextIndex = startIndex + step;
        while (startIndex < endIndex) {
            // The step runs past the range, so the same range is searched again with a tenfold
            // smaller step.
            if (nextIndex >= endIndex) {
                if (digitCount == 0) return startIndex;

                return findChunk(videoChunks, startIndex, endIndex, digitCount - 1, position);
            } else {
                // Offsets strictly between two step points narrow the search to that sub-range.
                if (position > videoChunks[startIndex].offset && position < videoChunks[nextIndex].offset) {
                    if (digitCount == 0) return startIndex;

                    return findChunk(videoChunks, startIndex, nextIndex, digitCount - 1, position);
                } else {
                    // An offset equal to a step point, or below the first one, is answered at once
                    // with that index.
                    if (position <= videoChunks[startIndex].offset) return startIndex;
                    if (position <= videoChunks[nextIndex].offset) return nextIndex;

                    startIndex = nextIndex;
                    nextIndex = startIndex + step;
                }
            }
        }
        // Reached only if the loop ends without a return; the caller then gets the range end.
        return endIndex;
    }

    /**
     * Decodes MP3 frames in place across the buffer. offset is the file position of buffer[0] and
     * position is the position the caller asked for. It returns true at once when the whole read
     * ends before the audio start.
     */
    private boolean fixFrames(byte[] buffer, long offset, long position, int size) {
        byte[] header = new byte[4];
        int index, i;
        long frameLength = 0;

        if (position < mdatOffset) {
            if (position + size < mdatOffset) {
                return true;
            }
            // A read that starts before the audio starts decoding at the first audio byte instead.
            index = (int) (mdatOffset - offset);
        } else {
            index = (int) (position - offset);
        }
        // Walk back to a frame header whose length, and the length of the frame after it, match the expected size.
        boolean firstFrameFound = false;
        while (!firstFrameFound) {

            // Scans back for an MPEG sync pattern: 0xFF followed by a byte with its top three bits
            // set, with a third byte whose top nibble is not all ones.
            for (; index >= 0; index--) {
                if ((buffer[index] == (byte) 0xFF) && ((buffer[index + 1] & 0xFF) & 0xE0) == 0xE0) {
                    if (((buffer[index + 2] & 0xFF) & 0xF0) != 0xF0) {
                        break;
                    }
                }
            }
            if (index < 0) return false; // no frame header before the position: left as read
            for (i = 0; i < 4; i++) {
                header[i] = buffer[index + i];
            }
            try {
                frameLength = mp3Parser.parseFrameLength(header);
                // A match within one byte of the expected length is accepted, so frames with or
                // without a padding byte both pass.
                if (frameLength == mdatSize || frameLength == mdatSize + 1 || frameLength == mdatSize - 1) {
                    byte[] tmpheader = new byte[4];
                    if ((int) (index + frameLength) < 0) continue;
                    // The candidate counts as a frame start only if another frame of the expected
                    // length follows it, which filters out stray 0xFF bytes in the data.
                    for (i = 0; i < 4; i++) tmpheader[i] = buffer[(int) (index + frameLength) + i];
                    long frameLength2 = mp3Parser.parseFrameLength(tmpheader);
                    if (frameLength2 == mdatSize || frameLength2 == mdatSize + 1 || frameLength2 == mdatSize - 1)
                        firstFrameFound = true;
                    else
                        index--;
                } else {
                    index--;
                }
            } catch (Exception e) {
                index--;
            }
        }


        int frameEnd = (int) (index + frameLength);

        while (index < size) {
            if (frameLength <= 0) {
                Log.d(logTag, "frame length error 2(" + frameLength + ")");
                break;
            }
            if (index + 4 >= size) break;

            // The fifth byte of each frame, XORed with the key byte, is the byte XORed over the
            // rest of the frame.
            byte newOriginalByte = (byte) (buffer[index + 4] ^ xorKey[0]);
            index += 5;
            while (index < frameEnd && index < size) {
                buffer[index] = (byte) (buffer[index] ^ newOriginalByte);
                index++;
            }

            // Stops re-reading headers when fewer than five bytes remain; the outer loop then
            // leaves through the index + 4 check.
            if (index + 4 < size) {
                System.arraycopy(buffer, index, header, 0, 4);
                frameLength = (int) mp3Parser.parseFrameLength(header);
                frameEnd = (int) (index + frameLength);
            }
        }

        return true;
    }

    /**
     * Decodes in place every chunk from startIndex to endIndex in one track. -1 means before the
     * first chunk and -2 means after the last. When both are negative nothing is decoded.
     */
    private boolean applyXor(byte[] buffer, long position, int size, ChunkEntry[] chunk, int startIndex, int endIndex) {
        int limit;

        if (startIndex < 0 && endIndex < 0) return true;

        // Sentinels become real indices. For example, a read that begins before the first chunk
        // and ends past the last one decodes every chunk from 0 to length-1.
        if (startIndex == -1) startIndex = 0;
        if (startIndex == -2) startIndex = chunk.length - 1;

        if (endIndex == -1) endIndex = 0;
        if (endIndex == -2) endIndex = chunk.length - 1;


        for (int i = startIndex; i < (endIndex + 1); i++) {

            // The chunk offset relative to the buffer. readAt starts the buffer at the earliest
            // chunk start it touches, so this value is normally zero or more.
            limit = (int) (chunk[i].offset - position);
            if ((limit + 4) >= size) break;

            // A chunk whose key byte lies beyond the buffer ends the loop, so that chunk and all
            // later ones stay as read.
            byte newOriginalByte = (byte) (buffer[limit + 4] ^ xorKey[0]);


            if (i == chunk.length) break;


            // This loop has no bound against the buffer size, so a chunk must end inside the
            // buffer, which readAt's widening to whole chunks arranges.
            for (int pos = limit + 5; pos < limit + chunk[i].size; pos++)
                buffer[pos] = (byte) (buffer[pos] ^ newOriginalByte);
        }
        return true;
    }

    /**
     * Copies each entry into a new ChunkEntry, so the arrays stay usable after the parser is
     * released.
     */
    private ChunkEntry[] copyChunks(List<ChunkEntry> chunks) {
        int length = chunks.size();
        ChunkEntry[] targetArray = new ChunkEntry[length];
        for (int i = 0; i < length; i++) {
            targetArray[i] = new ChunkEntry();
            targetArray[i].offset = chunks.get(i).offset;
            targetArray[i].size = chunks.get(i).size;
        }
        return targetArray;
    }

    @Override
    public synchronized void close() throws IOException {

        videoChunks = null;
        soundChunks = null;

        if (isMp4) {
            if (mp4Parser != null) {
                mp4Parser.release();
                mp4Parser = null;
            }
        } else {
            if (mp3Parser != null) {
                mp3Parser = null;
            }
        }
        pfd.close();
    }

    @Override
    public synchronized long getSize() {
        return fileSize;

    }

    private int progress = 0;

    /**
     * -1 means failure and stays fixed once set. A parser's own 100 is not passed through, because
     * only progressTask sets 100, and it does so after the chunk arrays exist, so 100 here means
     * readAt can run.
     */
    public int getProgress() {
        if (progress == -1) return progress;
        if (isMp4) {
            if (mp4Parser != null) {
                progress = (mp4Parser.progress != 100) ? mp4Parser.progress : progress;
                return progress;
            } else {
                return progress;
            }
        } else {
            if (mp3Parser != null){
                progress = (mp3Parser.progress != 100) ? mp3Parser.progress : progress;
                return progress;
            }else{
                return progress;
            }

        }
    }

    /**
     * Parses on a new thread. Callers should wait for getProgress to reach 100 before reading,
     * because readAt needs the arrays and MP3 fields this sets.
     */
    public void startProgress() {
        new Thread(progressTask).start();
    }

    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // close() may drop the loader's parsers while this runs: it keeps its own
            Mp4Parser mp4Parser = MediaLoader.this.mp4Parser;
            Mp3HeaderParser mp3Parser = MediaLoader.this.mp3Parser;

            if (isMp4) {
                if (mp4Parser.parse(uri)) {
                    videoChunks = copyChunks(mp4Parser.videoOffsets);
                    soundChunks = copyChunks(mp4Parser.soundOffsets);
                } else {
                    progress = -1;
                    errorMessage = mp4Parser.errorMessage;
                    return;
                }


            } else {
                // For MP3, the audio start position and the frame length feed fixFrames through
                // mdatOffset and mdatSize.
                if (mp3Parser.parseHeader(uri)) {
                    mdatOffset = mp3Parser.audioStartPos;
                    mdatSize = mp3Parser.frameLength;
                    chunks = copyChunks(mp3Parser.frames);
                } else {
                    progress = -1;
                    errorMessage = mp3Parser.errorMessage;
                    return;
                }

            }


            if (isMp4)
                Log.d(logTag, "mp4_offsetlist size: video(" + videoChunks.length + ") sound(" + soundChunks.length + ")");

            progress = 100;
        }
    };

    @Override
    public synchronized int readAt(long position, byte[] _buffer, int offset, int size) {
        int videoEnd = 0, sndEnd = 0, videoStart = 0, sndStart = 0, videoDigitCount = 0, sndDigitCount = 0;
        long end, from = 0, to = 0;


        int read_size = 0;
        long read_position = position;

        if (!isMp4) {

            try {
                if ((position + size) > fileSize) {
                    Log.d(logTag, "[readAt]   position: (" + position + ")  size: (" + size + ") > File size (" + fileSize + ")");
                    if (position >= fileSize) return -1;
                    size = (int) (fileSize - position); // the tail that is left
                }

                // Starts the read one frame earlier so fixFrames can find a frame header before
                // position. For example, with position 10000, audio start 400 and frame length
                // 418, it reads from 9582 for size+418 bytes.
                if (position > mp3Parser.audioStartPos) {
                    read_position = (position - mp3Parser.frameLength) >= mp3Parser.audioStartPos ? position - mp3Parser.frameLength : mp3Parser.audioStartPos;
                    read_size = size + mp3Parser.frameLength;
                } else {
                    if ((position + size) > mp3Parser.audioStartPos) {
                        read_size = size + mp3Parser.frameLength;
                    } else {
                        read_size = size;
                    }
                }

                // The seek moves the descriptor's shared file offset, which the new stream then
                // reads from.
                Os.lseek(fileDescriptor, read_position, OsConstants.SEEK_SET);
                buffer = new byte[read_size];
                FileInputStream fis = new FileInputStream(fileDescriptor);
                int nrb = fis.read(buffer, 0, read_size);
                // the stream does not own the descriptor, which serves every read: it is left open

                if (nrb > 0) {
                    if (!MainActivity.appOptions.skipDecode)
                        fixFrames(buffer, read_position, position, read_size);
                    // Copies just the requested range out of the widened buffer, skipping the
                    // position - read_position bytes added in front.
                    System.arraycopy(buffer, (int) (position - read_position), _buffer, offset, size);
                }
                buffer = null;


            }catch (Exception e) {
                Log.d(logTag, "[readAt]  error  -- >" + e.getMessage() + ", position: (" + position + ")  size: (" + size + ")");
                return -1;
            }


            // Reads the same range from the reference file and logs every byte that differs;
            // errors here are logged and do not change the return value.
            if (MainActivity.appOptions.compareFileMode) {
                try {
                    Os.lseek(compareFileDescriptor, position, OsConstants.SEEK_SET);
                    compareBuffer = new byte[size];
                    FileInputStream fis = new FileInputStream(compareFileDescriptor);
                    fis.read(compareBuffer);
                    // the stream does not own the descriptor, which serves every read: it is left open

                    for (int i = 0; i < size; i++) {
                        if (_buffer[offset + i] != compareBuffer[i])
                            Log.d(logTag, "data different  -- >  position: (" + (position + i) + ") data :" + (int) _buffer[offset + i] + "/" + (int) compareBuffer[i]);
                    }
                } catch (Exception e) {
                    Log.d(logTag, "BufferDecode()  error  -->" + e.getMessage());
                }
            }
            return size;

        }


        // Each end of the request becomes a chunk index, or -1 when it lies before the first chunk
        // and -2 when it lies past the last chunk's end.
        videoDigitCount = digitCount(videoChunks.length);

        if (position < videoChunks[0].offset) {
            videoStart = -1;
        } else if (position >= videoChunks[videoChunks.length - 1].offset + videoChunks[videoChunks.length - 1].size) {
            videoStart = -2;
        } else {
            videoStart = findChunk(videoChunks, 0, videoChunks.length, videoDigitCount, position);
        }

        end = position + size;
        if (end < videoChunks[0].offset) {
            videoEnd = -1;
        } else if (end >= videoChunks[videoChunks.length - 1].offset + videoChunks[videoChunks.length - 1].size) {
            videoEnd = -2;
        } else {
            videoEnd = findChunk(videoChunks, 0, videoChunks.length, videoDigitCount, end);
        }

        sndDigitCount = digitCount(soundChunks.length);
        if (position < soundChunks[0].offset) {
            sndStart = -1;
        } else if (position >= soundChunks[soundChunks.length - 1].offset + soundChunks[soundChunks.length - 1].size) {
            sndStart = -2;
        } else {
            sndStart = findChunk(soundChunks, 0, soundChunks.length, sndDigitCount, position);
        }

        if (end < soundChunks[0].offset) {
            sndEnd = -1;
        } else if (end >= soundChunks[soundChunks.length - 1].offset + soundChunks[soundChunks.length - 1].size) {
            sndEnd = -2;
        } else {
            sndEnd = findChunk(soundChunks, 0, soundChunks.length, sndDigitCount, end);
        }

        ChunkEntry minChunk;
        ChunkEntry maxChunk;


        // from is the lower of the two start chunks' offsets, or the requested position when
        // neither track has a chunk there.
        if ((videoStart >= 0) && (sndStart >= 0)) {
            minChunk = videoChunks[videoStart].offset < soundChunks[sndStart].offset ? videoChunks[videoStart] : soundChunks[sndStart];
            from = minChunk.offset;
        } else if ((videoStart < 0) && (sndStart < 0)) {
            from = position;
        } else if ((videoStart < 0) && (sndStart >= 0)) {
            minChunk = soundChunks[sndStart];
            from = minChunk.offset;
        } else {
            minChunk = videoChunks[videoStart];
            from = minChunk.offset;
        }

        // to is the higher of the two end chunks' ends, or the request end when neither track has
        // a chunk there.
        if ((videoEnd >= 0) && (sndEnd >= 0)) {
            to = (videoChunks[videoEnd].offset + videoChunks[videoEnd].size) < (soundChunks[sndEnd].offset + soundChunks[sndEnd].size) ? (soundChunks[sndEnd].offset + soundChunks[sndEnd].size) : (videoChunks[videoEnd].offset + videoChunks[videoEnd].size);
        } else if ((videoEnd < 0) && (sndEnd < 0)) {
            to = end;
        } else if ((videoEnd < 0) && (sndEnd >= 0)) {
            maxChunk = soundChunks[sndEnd];
            to = maxChunk.offset + maxChunk.size;
        } else {
            maxChunk = videoChunks[videoEnd];
            to = maxChunk.offset + maxChunk.size;
        }

        // The request's end must never be cut off, even when it lies past the last chunk touched.
        to = end > to ? end : to;

        // Widen the read so that it covers every chunk touched by the requested range.
        read_size = (int) (to - from);
        read_position = from;
        // For example, with a request from 5000 to 6000, a chunk starting at 4800 and one ending
        // at 6200, the read runs from 4800 for 1400 bytes and the copy starts at buffer index 200.
        if ((position < from) && (end < from) || (position > to) && (end > to)) {
            read_position = position;
            read_size = size;
        } else if ((position < from) && (end <= to)) {
            read_position = position;
            read_size = (int) ((from - position) + read_size);
        } else if ((position <= to) && (end > to)) {
            read_position = from;
            read_size = (int) ((end - to) + read_size);
        }

        try {
            Boolean reduce_buffer = false;

            // A read past the header's file size is shortened to the bytes left, and reduce_buffer
            // later shortens the copy to match.
            if ((read_position + read_size) > fileSize) {
                Log.d(logTag, "[readAt]   read_position: (" + read_position + ")  read_size: (" + read_size + ") > File size (" + fileSize + ")");
                if (read_position > fileSize) {
                    return -1;
                }

                read_size = (int) (fileSize - read_position);
                reduce_buffer = true;

            }
            Os.lseek(fileDescriptor, read_position, OsConstants.SEEK_SET);

            buffer = new byte[read_size];
            FileInputStream fis = new FileInputStream(fileDescriptor);
            fis.read(buffer, 0, read_size);
            // the stream does not own the descriptor, which serves every read: it is left open

            if (!MainActivity.appOptions.skipDecode) {
                // Video and sound chunks are interleaved, so both tracks are decoded over the same
                // buffer.
                applyXor(buffer, read_position, read_size, videoChunks, videoStart, videoEnd);
                applyXor(buffer, read_position, read_size, soundChunks, sndStart, sndEnd);
            }

            if (reduce_buffer) {
                // The copy is limited to the bytes that exist from position to the file's end, and
                // that smaller count is returned.
                size = (int) Math.min(size, read_size - (position - read_position)); // up to the file's end
                System.arraycopy(buffer, (int) (position - read_position), _buffer, offset, size);
            }
            else
                System.arraycopy(buffer, (int) (position - read_position), _buffer, offset, size);
            buffer = null;

        } catch (Exception e) {
            Log.d(logTag, "[readAt]  error  -->" + e.getMessage());
            return -1;
        }
        return size;
    }
}
