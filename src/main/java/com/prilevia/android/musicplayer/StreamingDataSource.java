/*
 * Plays a media file from an HTTP URL through Android's MediaDataSource by holding it as a row of
 * 1 MiB blocks that background threads download with ranged requests. startLoading runs the header
 * task, which fetches the last block and then the header blocks (the moov range for .mp4 URLs, the
 * blocks before the audio start otherwise), then calls onBufferStart(0). That runs the initial
 * task on a new thread and waits for it; the initial task downloads one run of blocks and starts
 * the continue task, which keeps fetching further runs and pauses while too many blocks are held.
 * readAt copies bytes out of filled blocks, fetches or re-buffers missing ones, and frees blocks
 * left behind. The tasks, stop() and readAt share buffers, bufferInfo and the state field, and a
 * writer holds a block's write lock while filling it.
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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.core.StatusListener;

public class StreamingDataSource extends MediaDataSource {

    // size of one buffer block in bytes
    private static final int MiB = 1048576;

    /**
     * Log tag used by every Log.d call in this class.
     */
    String tag = "DataSource2";
    Context context;
    /**
     * Every ranged request goes to this URL, and its ending also sets isMp4.
     */
    private final String url;
    /**
     * Each source has its own, so an older source's threads still running keep to their blocks.
     */
    BufferState bufferInfo;
    /**
     * True when the lower-cased URL ends in ".mp4". It chooses between the mp4Source and
     * plainSource paths everywhere a block is processed, sized or released.
     */
    boolean isMp4;
    /**
     * Retry counters are static, so every instance shares them. Each task gives up after
     * three failed attempts.
     */
    public static int initialRetries;
    public static int continueRetries;
    /**
     * Set by forward15 and jump, and cleared when an initial run finishes. While it is true,
     * readAt handles a missing block by restarting buffering at that block instead of filling it
     * in place.
     */
    public boolean userInterrupted = false;
    /**
     * Set by verifyBuffer on each debug check, together with fileDescriptor, so the two hold the
     * last descriptor it opened.
     */
    public ParcelFileDescriptor parcelDescriptor;
    public FileDescriptor fileDescriptor;
    StatusListener progressListener;

    /**
     * The buffering lifecycle. LOADING is the header task, INITIAL the first run after a start or
     * jump, CONTINUE the later runs, COMPLETED means the last block was written, READ_ERROR is a
     * failed request, STOP is a request from stop() or readAt, and CLOSED follows the release of
     * blocks.
     */
    public enum State {
        LOADING,
        INITIAL,
        CONTINUE,
        COMPLETED,
        READ_ERROR,
        STOP,
        CLOSED
    }
    /**
     * Written by whichever task is running and by stop, readAt and onBufferStart. The loops in the
     * tasks read it before each block, so a change here ends a run at the next block.
     */
    public State state = State.LOADING;

    /**
     * One Block per blockCount, created only when initSource succeeds. Otherwise the array stays
     * null.
     */
    public Block[] buffers;

    Mp4HeaderParser mp4Source;
    Mp3FrameScanner plainSource;
    /**
     * The fileSize from the constructor. It bounds the last block, every read in readAt, and
     * getSize.
     */
    private final long totalSize;
    /**
     * Set by fillBuffer, prefetchBuffer, readBlock and fetchRange. Null means the latest attempt
     * succeeded. Because the field is shared, a nested call such as fetchRange inside fillBuffer
     * writes into the caller's result.
     */
    public String lastError;

    /**
     * Sizes everything from the file length and the parsed header, then creates one empty Block
     * per index. No download starts here; startLoading begins it.
     */
    public StreamingDataSource(Context ctx, String inUrl, long fileSize, StatusListener listener) {
        context = ctx;
        url = inUrl;
        progressListener = listener;
        // Computed from the same URL test that initSource repeats, so both agree on the file type.
        isMp4 = url.toLowerCase().endsWith(".mp4");
        totalSize  = fileSize;
        bufferInfo = new BufferState();
        // initSource must fill blockCount and the run sizes before the array can be sized. On
        // failure the listener gets lastError and buffers is left unset.
        if (initSource(url, fileSize, bufferInfo)) {
            buffers = new Block[bufferInfo.blockCount];
            for (int i = 0; i < bufferInfo.blockCount; i++) {
                buffers[i] = new Block();
            }
            Log.d(tag,"準備所有的緩衝區:["+  bufferInfo.blockCount +"]");
        } else { //error
            progressListener.onTextReady(lastError);
        }
    }

    /**
     * Holds one block of the file. data is allocated when the block is fetched and dropped by
     * releaseBuffer. offset is the index times MiB, and filled marks data as complete and
     * processed.
     */
    public static class Block {
        byte[] data;
        long offset;
        long length;
        boolean filled = false;
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    }

    /**
     * Indexes and counts shared by the tasks and readAt. headFirst..headLast is the block range of
     * the mp4 moov header and tailFirst is the block holding the mdat header. writeIndex is the
     * last block a writer touched and readIndex the block readAt is on. bufferedBlocks is the
     * denominator for progress, and filledBlocks counts filled blocks against fillThreshold.
     */
    public class BufferState {
        public int blockCount;
        public int headFirst;
        public int headLast;
        public int tailFirst;
        public int writeIndex;
        public int readIndex;
        public int initialBlocks;
        public int continueBlocks;
        public int bufferedBlocks;
        public int filledBlocks;
        public int fillThreshold;
        //MP3
        public int plainHeaderBlocks = 0;
    }


    /**
     * Fetches the last block, then the header blocks one by one with progress reports. On success
     * it hands over to onBufferStart(0) on this same thread; on stop or error it releases mp4
     * blocks and closes.
     */
    private class LoadHeaderTask implements Runnable {
        @Override
        public void run() {
            state = State.LOADING;
            State loadState = State.LOADING;
            boolean fill_ok;
            if (isMp4) {
                // fillBuffer on the last index also brings in the block before it through
                // prefetchBuffer, without marking that block filled. The two branches make the
                // same call.
                fill_ok = fillBuffer(bufferInfo.blockCount - 1);
            } else {
                fill_ok = fillBuffer(bufferInfo.blockCount - 1);
            }

            if (fill_ok) {
                if (isMp4) {
                    Log.d(tag,"LoadHeaderRun start! (" + bufferInfo.headFirst + "~" + bufferInfo.headLast + ")");
                    // headLast is inclusive, so a moov box that spans blocks 1 and 2 fills both.
                    for (int i = bufferInfo.headFirst ; i < bufferInfo.headLast + 1; i++) {
                        if (state == State.STOP) { loadState = State.STOP; break; } // stop() was called

                        if (fillBuffer(i)) {
                            // Example with headFirst 0, headLast 1 and initialBlocks 5:
                            // bufferedBlocks is 7, so after block 1 the progress is (1-0+1)*100/7
                            // = 28.
                            int percent = (i - bufferInfo.headFirst + 1) * 100 / bufferInfo.bufferedBlocks;
                            progressListener.onProgress(percent);
                            bufferInfo.writeIndex = i;
                        } else {
                            loadState = State.READ_ERROR;
                            break;
                        }
                    }
                } else { //mp3
                    // When the audio starts inside block 0, plainHeaderBlocks is 0 and this loop
                    // does nothing.
                    for (int i = 0 ; i < bufferInfo.plainHeaderBlocks ; i++) {
                        if (state == State.STOP) { loadState = State.STOP; break; } // stop() was called

                        if (fillBuffer(i)) {
                            // Example with plainHeaderBlocks 2 and bufferedBlocks 13: after block
                            // 1 the progress is 2*100/13 = 15.
                            int percent = (i + 1) * 100 / bufferInfo.bufferedBlocks;
                            progressListener.onProgress(percent);
                            bufferInfo.writeIndex = i;
                        } else {
                            loadState = State.READ_ERROR;
                            break;
                        }
                    }
                }
            } else {
                loadState = State.READ_ERROR;
            }

            try {
                // LOADING still holds only when no fetch failed and stop() was not seen.
                // onBufferStart blocks until the initial run ends, and the return skips the
                // cleanup below.
                switch (loadState) {
                    case LOADING:
                        progressListener.onConfirmed();
                        onBufferStart(0);
                        return;
                    case READ_ERROR:
                        progressListener.onTextReady(lastError);
                        break;
                    case STOP:
                        break;
                    default:
                        Log.d(tag,"loadheaderThread 錯誤:[" + state + "]");
                        return;
                }

                // After an error or stop, mp4 blocks from tailFirst up to blockCount-3 that lie
                // outside the header range are freed. releaseBuffer ignores any that are not
                // filled.
                if (isMp4) {
                    for (int i = bufferInfo.tailFirst; i < bufferInfo.blockCount - 2; i++) {
                        if (i < bufferInfo.headFirst || i > bufferInfo.headLast) {
                            releaseBuffer(i);
                        }
                    }
                }
                state = State.CLOSED;
            } catch (Exception ex) {
                Log.d(tag,"loadheaderThread 錯誤:[" + ex.getMessage() + "]");
            }
        }
    }
    /**
     * One Runnable is reused, and startLoading wraps it in a new Thread each time.
     */
    private final Runnable loadHeaderTask = new LoadHeaderTask();


    /**
     * Downloads one run of initialBlocks blocks with a single ranged request, starting at
     * writeIndex. It then either starts the continue task, retries through onBufferStart, reports
     * the error, or releases everything after a stop.
     */
    private class InitialBufferTask implements Runnable {
        @Override
        public void run() {
            if (initialRetries > 0) {
                Log.d(tag,"RETRY_TIMES_INITIAL_BUFFERING (" + initialRetries + ")");
            }
            state = State.INITIAL;
            String err_msg = null;

            // The run starts at writeIndex itself, not writeIndex+1. Since onBufferStart(n) sets
            // writeIndex to n-1, the run begins one block early. With n = 12 and initialBlocks 9,
            // the run is blocks 11 to 19.
            int idxFirst = bufferInfo.writeIndex;
            int idxLast = idxFirst + bufferInfo.initialBlocks - 1;
            if (idxLast >= bufferInfo.blockCount)
                idxLast = bufferInfo.blockCount - 1;

            Log.d(tag,"InitBuffering start! (" + idxFirst + "~" + idxLast + ")");
            if (isMp4) {
                // For mp4, this frees blocks from tailFirst+5 to blockCount-2 before the new run.
                // It spares the run and the block before it, the header blocks, the first five
                // blocks from tailFirst, and the last block.
                for (int i = bufferInfo.tailFirst + 5; i < bufferInfo.blockCount - 1; i++) {
                    if (i >= idxFirst - 1 && i < idxFirst + bufferInfo.initialBlocks) continue;
                    if (i >= bufferInfo.headFirst && i <=  bufferInfo.headLast) continue;
                    releaseBuffer(i);
                }
            }
            try {
                HttpURLConnection httpConnection = (HttpURLConnection) (new URL(url)).openConnection();
                // An empty Accept-Encoding asks for no content coding, so the body bytes line up
                // with file offsets.
                httpConnection.setRequestProperty("Accept-Encoding", "");
                // The casts to long come before the multiply, so offsets past 2048 blocks (2^31
                // bytes) do not overflow int.
                long start = (long)idxFirst * MiB;
                long end = (long)(idxLast + 1) * MiB;;
                String Range = "bytes=" + start + "-" + end;
                Log.d(tag, Range);
                httpConnection.setRequestProperty("Range", Range);
                httpConnection.connect();
                int response = httpConnection.getResponseCode();
                if (response == 200 || response == 206) {
                    InputStream fis = httpConnection.getInputStream();
                    for (int i = idxFirst; i < idxLast + 1; i ++) {
                        // A stop() or a readAt restart changes state and ends the run at the next
                        // block.
                        if (state == State.INITIAL) {
                            if (readBlock(fis, i)) {
                                // A successful block resets the static retry counter, so the
                                // three-retry limit counts only consecutive failures.
                                initialRetries = 0;
                                int percent;
                                if (isMp4)
                                    percent = (i + bufferInfo.headLast - bufferInfo.headFirst + 1 - idxFirst) * 100 / bufferInfo.bufferedBlocks;
                                else
                                    percent = (i + bufferInfo.plainHeaderBlocks + 1 - idxFirst) * 100 / bufferInfo.bufferedBlocks;
                                // Progress carries on from the header count. For mp4 with a
                                // two-block header, idxFirst 0 and bufferedBlocks 7, block 0 gives
                                // (0+1-0+1-0)*100/7 = 28 and block 4 gives 6*100/7 = 85.
                                progressListener.onProgress(percent);
                            } else {
                                state = State.READ_ERROR;
                                break;
                            }
                        } else {
                            Log.d(tag,"InitBuffering Break (" + state + ")");
                            break;
                        }
                    }
                    httpConnection.disconnect();
                } else {
                    err_msg = "HTTP return code (" + response + ")";
                    Log.d(tag,"InitBuffering Exception: (" + (bufferInfo.writeIndex + 1) + ") error: " + lastError);
                    state = State.READ_ERROR;
                }
            } catch (Exception ex) {
                err_msg = ex.getMessage();
                Log.d(tag,"InitBuffering Exception: (" + (bufferInfo.writeIndex + 1) + ") error: " + err_msg);
                state = State.READ_ERROR;
            }

            switch (state) {
                case STOP:
                    // On stop, every filled block is freed, which also brings filledBlocks back
                    // down, and the source is marked CLOSED.
                    for (int i = 0; i < buffers.length; i++) {
                        releaseBuffer(i);
                    }
                    state = State.CLOSED;
                    Log.d(tag,"InitBuffering CLOSED!");
                    break;
                case READ_ERROR:
                    // Waits 5 s, then calls onBufferStart(idxFirst). That runs a new initial task
                    // and joins it on this thread, so retries nest. Counts 0, 1 and 2 retry, and
                    // at 3 the error goes to the listener.
                    if (initialRetries < 3) {
                        try {
                            Thread.sleep(5000); //5秒
                        } catch (Exception ex) {
                            ;;
                        }
                        Log.d(tag,"initialThread RETRY_TIMES_INITIAL_BUFFERING:(" + initialRetries + ")");
                        initialRetries ++;
                        onBufferStart(idxFirst);
                    } else
                        progressListener.onTextReady(err_msg);
                    break;
                case INITIAL:
                    // INITIAL still holding means the whole run was read. The listener gets 100%
                    // and onCancelled, the interrupt flag is cleared, and continued buffering
                    // starts on its own thread, so onBufferStart's join returns while that thread
                    // runs.
                    initialRetries = 0;
                    progressListener.onProgress(100);
                    Log.d(tag,"InitBuffering(100%) InitBuffering end!");
                    userInterrupted = false;
                    progressListener.onCancelled();
                    new Thread(continueTask).start();
                    break;
                default:
                    Log.d(tag,"initialThread 錯誤:[" + state + "]");
                    break;
            }
        } //end run()
    } //end class
    private final Runnable initialTask = new InitialBufferTask();

    /**
     * Fetches the next continueBlocks blocks after writeIndex over one connection, waiting while
     * the buffer is full. After each run it starts a fresh thread for the next run, until
     * COMPLETED, STOP, or three failed retries.
     */
    private class ContinueBufferTask implements Runnable {

        @Override
        public void run() {
            if (continueRetries > 0) {
                Log.d(tag,"RETRY_TIMES_CONTINUE_BUFFERING (" + continueRetries + ")");
            }
            state = State.CONTINUE;
            String err_msg = null;

            // Example with writeIndex 19 and continueBlocks 18: the run is blocks 20 to 37,
            // clamped to blockCount-1.
            int idxFirst = bufferInfo.writeIndex + 1;
            int idxLast = idxFirst + bufferInfo.continueBlocks - 1;
            if (idxLast >= bufferInfo.blockCount)
                idxLast = bufferInfo.blockCount - 1;

            Log.d(tag,"ContinueBuffering start! (" + idxFirst + "~" + idxLast + ")");

            // When the next index is already the last block or beyond, the run is marked COMPLETED
            // without a request.
            if (idxFirst < bufferInfo.blockCount -1) {
                try {
                    HttpURLConnection httpConnection = (HttpURLConnection) (new URL(url)).openConnection();
                    httpConnection.setRequestProperty("Accept-Encoding", "");
                    long start = (long)idxFirst * MiB;
                    long end = (long)(idxLast + 1) * MiB;
                    String Range;
                    if (idxLast > bufferInfo.blockCount) {
                        Range = "bytes=" + start + "-" + totalSize;
                        idxLast = bufferInfo.blockCount;
                    } else {
                        Range = "bytes=" + start + "-" + end;
                    }
                    Log.d(tag, Range);
                    httpConnection.setRequestProperty("Range", Range);
                    httpConnection.connect();
                    int response = httpConnection.getResponseCode();
                    if (response == 206 || response == 200) {
                        InputStream fis = httpConnection.getInputStream();
                        for (int i = idxFirst; i < idxLast + 1; i++) {
                            // Throttles in 500 ms steps while filledBlocks is at fillThreshold.
                            // releaseBehind in readAt lowers the count as playback moves on, and a
                            // state change or an interrupt ends the wait.
                            while (bufferInfo.filledBlocks >= bufferInfo.fillThreshold && state == State.CONTINUE) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                    Log.d(tag,"Thread.sleep() " + ex.getMessage());
                                    break;
                                }
                            }

                            if (state == State.CONTINUE) {
                                if (readBlock(fis, i)) {
                                    continueRetries = 0;
                                    // Reaching the last index sets COMPLETED. The next pass of the
                                    // loop then sees a state other than CONTINUE and stops.
                                    if (bufferInfo.writeIndex >= bufferInfo.blockCount - 1) {
                                        state = State.COMPLETED;
                                    }
                                } else {
                                    state = State.READ_ERROR;
                                    break;
                                }
                            } else { //state = stop, error
                                break;
                            }
                        }
                        httpConnection.disconnect();
                    } else {
                        err_msg = "HTTP return code (" + response + ")";
                        Log.d(tag,"ContinueBuffering Exception: (" + (bufferInfo.writeIndex + 1) + ") error: " + err_msg);
                        state = State.READ_ERROR;
                    }
                } catch (Exception ex) {
                    err_msg = ex.getMessage();
                    Log.d(tag,"ContinueBuffering Exception: (" + (bufferInfo.writeIndex + 1) + ") error: " + ex.getMessage());
                    state = State.READ_ERROR;
                }
            } else {
                state = State.COMPLETED;
            }

            Thread thread;
            switch (state) {
                case STOP:
                    for (int i = 0; i < buffers.length; i++)
                        releaseBuffer(i);
                    state = State.CLOSED;
                    Log.d(tag,"ContinueBuffering CLOSED!");
                    break;
                case READ_ERROR:
                    // Waits 5 s and restarts the task on a new thread, up to three times.
                    // continueRetries is static and is reset by any later good block.
                    if (continueRetries < 3) {
                        try {
                            Thread.sleep(5000); //5秒
                        } catch (Exception ex) {
                            ;;
                        }
                        continueRetries ++;
                        thread = new Thread(continueTask);
                        thread.start();
                    } else
                        progressListener.onTextReady(err_msg);
                    break;
                case CONTINUE:
                    // The run ended normally with blocks still left, so the next run starts on a
                    // new thread rather than recursing on this one.
                    continueRetries = 0;
                    thread = new Thread(continueTask);
                    thread.start();
                    break;
                case COMPLETED:
                    Log.d(tag,"ContinueBuffering COMPLETED!");
                    break;
                default:
                    Log.d(tag,"ContinueBufferingRun 錯誤:[" + state + "]");
                    break;
            } //end switch
        } //end run()
    } //end class
    private final Runnable continueTask = new ContinueBufferTask();

    /**
     * Fetches one block with its own ranged request, up to three attempts with a 5 s pause between
     * them. The block before it is first ensured through prefetchBuffer, because the processing of
     * a block takes its predecessor's data. It sets writeIndex to index and returns true on
     * success.
     */
    private boolean fillBuffer(int index) {
        lastError = null;
        for (int i = 0; i < 3; i++) {
            try {
                // prefetchBuffer(-1) returns true, so block 0 needs no predecessor.
                if (prefetchBuffer(index - 1)) {
                    // A block that is already filled is not fetched again. Only writeIndex moves,
                    // and filledBlocks is unchanged.
                    if (!buffers[index].filled) {
                        buffers[index].lock.writeLock().lock();
                        long offset = (long) index * MiB;
                        buffers[index].data = new byte[MiB];
                        buffers[index].offset = offset;
                        buffers[index].length = MiB;
                        int result;
                        long end;
                        // The last block's range ends at totalSize-1. For 3,500,000 bytes, block 3
                        // requests 3,145,728 to 3,499,999 (354,272 bytes) into the 1 MiB array.
                        if (index == bufferInfo.blockCount - 1) {
                            end = totalSize - 1;
                        } else {
                            end = offset + MiB - 1;
                        }
                        result = fetchRange(url, offset, end, buffers[index].data);
                        if (result <= 0) {
                            lastError = "read length=" + result;
                        } else {
                            // mp4 blocks are processed only when the parser found video samples.
                            // Non-mp4 blocks that start before audioStartPos, and block 0, are
                            // scanned without a predecessor; later blocks are scanned with the
                            // previous block's data.
                            if (isMp4 && mp4Source.videoSamples != null) {//解密
                                if (index == 0)
                                    mp4Source.decryptBuffer(null, buffers[index].data, index);
                                else
                                    mp4Source.decryptBuffer(buffers[index-1].data, buffers[index].data, index);
                            } else  if (!isMp4) {
                                if (index == 0)
                                    plainSource.scanFrames(null, buffers[0].data, 0);
                                else
                                    if (buffers[index].offset >= plainSource.audioStartPos) {
                                        plainSource.scanFrames(buffers[index - 1].data, buffers[index].data, index);
                                    } else {
                                        plainSource.scanFrames(null, buffers[index].data, index);
                                    }
                            }
                            // Debug mode compares the block's first bytes with the local document.
                            if (MainActivity.appOptions.debugMode) {
                                verifyBuffer(index);
                            }

                            // Only a successful fetch counts toward filledBlocks, the figure the
                            // continue task throttles on.
                            bufferInfo.filledBlocks++;
                            Log.d(tag,"Fill(" + index + ")" + bufferInfo.filledBlocks + "/" + bufferInfo.fillThreshold );
                        }
                        bufferInfo.writeIndex = index;
                        buffers[index].filled = lastError == null; // a failed fetch is fetched again
                        buffers[index].lock.writeLock().unlock();
                    } else {
                        bufferInfo.writeIndex = index;
                        Log.d(tag,"Fill(" + index + ") -- > skip");
                    }
                }
            } catch (Exception ex) {
                lastError = ex.getMessage();
            }
            // On success the retry loop ends at once; otherwise it logs and pauses before the next
            // attempt.
            if (lastError == null) break; //success

            //失敗
            Log.d(tag, "FillBufferData(" + index + ") retry_times(" + i + ")");
            try {
                Thread.sleep(5000); //5秒
            } catch (Exception ex) {
                ;;
            }
            if (i < 2) lastError = null; // the last try's error is the result
        } //end for

        if (lastError != null) {
            // On failure, the write lock is released if this thread still holds it, for example
            // after an exception between lock and unlock.
            if (buffers[index].lock.isWriteLockedByCurrentThread()) buffers[index].lock.writeLock().unlock();
            return false;
        }
        return true;
    }

    /**
     * Fetches a block only as context for the next block's processing. It neither marks the block
     * filled nor counts it, so the block is fetched again when its own turn comes. Index -1
     * returns true and other negative indexes return false.
     */
    private boolean prefetchBuffer(int index) {
        if ((index == -1) ) return true;
        if (index < 0) return false;

        lastError = null;
        for (int i = 0; i < 3; i++) {
            try {
                // Fetches only when the block is not already marked filled.
                if (!buffers[index].filled) {
                    buffers[index].lock.writeLock().lock();
                    long offset = (long) index * MiB;
                    buffers[index].data = new byte[MiB];
                    buffers[index].offset = offset;
                    buffers[index].length = MiB;
                    int result;
                    // Always requests a full MiB. fetchRange accepts a short read that ends
                    // exactly at totalSize.
                    result = fetchRange(url, offset, offset + MiB - 1, buffers[index].data);
                    if (result <= 0) {
                        lastError = "read length=" + result;
                    } else {
                        Log.d(tag,"Write(" + index + ") for decode");
                    }
                }
                buffers[index].lock.writeLock().unlock();
            } catch (Exception ex) {
                lastError = ex.getMessage();
            }
            if (lastError == null) break; //success

            //失敗
            Log.d(tag, "FillBufferData0(" + index + ") retry_times(" + i + ")");
            try {
                Thread.sleep(5000); //5秒
            } catch (Exception ex) {
                ;;
            }
            if (i < 2) lastError = null; // the last try's error is the result
        } //end for for i
        if (lastError != null) {
            if (buffers[index].lock.isWriteLockedByCurrentThread()) buffers[index].lock.writeLock().unlock();
            return false;
        }
        return true;
    }

    /**
     * Reads one block from a stream that is already positioned at the block's start, as part of a
     * run request. It refetches the previous block's data if needed, processes the block, marks it
     * filled, counts it and sets writeIndex. A block that is already filled is skipped in the
     * stream instead.
     */
    private boolean readBlock(InputStream fis, int index) {
        lastError = null;
        try {
            if (!buffers[index].filled) {
                buffers[index].lock.writeLock().lock();
                long offset = (long) index * MiB;
                buffers[index].data = new byte[MiB];
                buffers[index].offset = offset;
                buffers[index].length = MiB;

                int result = 0;
                long maxSize;
                // Only the last block reads less than a MiB. For 3,500,000 bytes, block 3 reads
                // 3,500,000 - 3,145,728 = 354,272 bytes.
                if (index == bufferInfo.blockCount -1) {
                    maxSize = totalSize - offset;
                } else {
                    maxSize = MiB;
                }

                // InputStream.read can return fewer bytes than asked, so the loop runs until the
                // block is full or read returns 0 or -1.
                for (int pos = 0; pos < maxSize; ) {
                    result = fis.read(buffers[index].data, pos, (int) (maxSize - pos));
                    if (result <= 0) {
                        lastError = "read length=" + result;
                        break;
                    } else {
                        pos += result;
                    }
                }

                if (lastError == null) {
                    // The previous block may have been released or never fetched, for example at
                    // the start of a run. Its data is fetched separately, up to three times, but
                    // it is not marked filled or counted.
                    if (index > 0 && !buffers[index-1].filled) {
                        buffers[index - 1].data = new byte[MiB];
                        buffers[index - 1].offset = (long) (index - 1) * MiB;
                        buffers[index - 1].length = MiB;
                        result = 0;
                        for (int i = 0; result <= 0 && i < 3; i++) {
                            result = fetchRange(url, buffers[index - 1].offset, buffers[index - 1].offset + MiB - 1, buffers[index - 1].data);
                        }
                        if (result <= 0) {
                            lastError = "read length=" + result;
                        } else {
                            Log.d(tag, "Write(" + (index - 1) + ") for decode");
                        }
                    }

                    if (lastError == null) {
                        if (isMp4) {
                            if (index == 0)
                                mp4Source.decryptBuffer(null, buffers[0].data, 0);
                            else
                                mp4Source.decryptBuffer(buffers[index-1].data, buffers[index].data, index);
                        } else if (!isMp4) {
                            if (index == 0)
                                plainSource.scanFrames(null, buffers[0].data, 0);
                            else
                                if (buffers[index].offset >= plainSource.audioStartPos) {
                                    plainSource.scanFrames(buffers[index - 1].data, buffers[index].data, index);
                                } else {
                                    plainSource.scanFrames(null, buffers[index].data, index);
                                }
                        }
                        // The block is marked filled only after processing, so a block that readAt
                        // sees as filled is ready to copy.
                        buffers[index].filled = true; //buffer read and decrypt
                        if (MainActivity.appOptions.debugMode)
                            verifyBuffer(index);
                        bufferInfo.writeIndex = index;
                        bufferInfo.filledBlocks++;
                        Log.d(tag,"FillBufferData2(" + index + ") "  + bufferInfo.filledBlocks + "/" + bufferInfo.fillThreshold );
                    }
                }
                buffers[index].lock.writeLock().unlock();
            } else {
                bufferInfo.writeIndex = index;
                // Consumes this block's bytes from the stream so that later blocks stay aligned
                // even though the block is not rewritten; a skip may take fewer bytes at a time.
                long left = MiB;
                while (left > 0) {
                    long skipped = fis.skip(left);
                    if (skipped <= 0) break;
                    left -= skipped;
                }
                Log.d(tag,"FillBufferData2(" + index + ") --> fis.skip()");
            }
        } catch (Exception ex) {
            lastError = ex.getMessage();
        }

        if (lastError != null) {
            if (buffers[index].lock.isWriteLockedByCurrentThread()) buffers[index].lock.writeLock().unlock();
            Log.d(tag,"FillBufferData2(" + index + ") error: " + lastError);
            return false;
        }

        return true;
    }

    /**
     * Makes one connection per call with an inclusive byte range and reads into buffer from
     * position 0. It returns the number of bytes read, or 0 on an exception, records errors in
     * lastError, and always disconnects in finally.
     */
    private int fetchRange(String urlStr, long start, long end, byte[] buffer) {
        HttpURLConnection httpConnection = null;
        int result = 0;
        try {
            httpConnection = (HttpURLConnection) (new URL(urlStr)).openConnection();
            httpConnection.setRequestProperty("Accept-Encoding", "");
            String Range = "bytes=" + start + "-" + end;
            Log.d(tag, "GetURLdata(" + Range + ")");
            httpConnection.setRequestProperty("Range", Range);
            httpConnection.connect();
            int response = httpConnection.getResponseCode();
            if (response == 200 || response == 206) {
                InputStream fis = httpConnection.getInputStream();
                // The range is inclusive, so 0 to 1,048,575 reads 1,048,576 bytes.
                long readSize = end - start + 1;
                long r = 0; //read return
                for (int pos = 0; pos < readSize; ) {
                    r = fis.read(buffer, pos, (int) (readSize - pos));
                    if (r <= 0) {
                        // Running out of data exactly at totalSize is a normal end for the last
                        // block, not an error.
                        if (pos + start == totalSize) {
                            break;
                        }
                        lastError = "length=" + r;
                        Log.d(tag, "GetURLdata(" + start + "~" + end + ") error: " + readSize + "/" + pos);
                        break;
                    } else {
                        result = (int) (pos + r);
                        pos += r;
                    }
                } //end for
            } else {
                lastError = "HTTP return code (" + response + ")";
            }
        } catch (IOException ex) {
            lastError = ex.getMessage();
            result = 0;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Debug check only. It opens MainActivity.orgDoc's URI, seeks to the block offset, reads one
     * block's worth of bytes and logs any of the first 20 bytes that differ from the buffered
     * block. Any error is only logged.
     */
    private void verifyBuffer(int index) {
        try {
            long start = (long)index * MiB;
            Uri uri = MainActivity.orgDoc.getUri();
            parcelDescriptor = context.getContentResolver().openFileDescriptor(uri,"r");
            if (parcelDescriptor != null) {
                fileDescriptor = parcelDescriptor.getFileDescriptor();
                Os.lseek(fileDescriptor, start, OsConstants.SEEK_SET);
                byte[] data;

                if (index == bufferInfo.blockCount - 1) {
                    // The last block's length is the channel size minus the block start, not a
                    // full MiB.
                    data = new byte[(int)(new FileInputStream(fileDescriptor).getChannel().size() - start)];
                } else {
                    data = new byte[MiB];
                }
                FileInputStream fis = new FileInputStream(fileDescriptor); //for FileDescriptor
                fis.read(data);
                fis.close();

                // Only the first 20 bytes are compared.
                for (int i = 0; i < 20; i ++) {
                    if (buffers[index].data[i] != data[i]) {
                        Log.d(tag,"BufferDecode(" + index + ") data different  -- >  position: ("
                                + (start + i) + ") data :"  + buffers[index].data[i] + "/" + data[i]);
                    }
                }
            } //end if
        } catch (Exception ex) {
            Log.d(tag,"BufferDecode()  error  -->" + ex.getMessage());
        }
    }

    /**
     * Sets blockCount to size divided by MiB, rounded up, then sizes the runs from the parsed
     * header. It returns false when the parser reports errorMessage, leaving the counts other than
     * blockCount unset.
     */
    private boolean initSource(String url, long size, BufferState bufferState) {
        boolean isMp4 = url.toLowerCase().endsWith(".mp4");
        bufferState.blockCount = (int) (size / MiB);
        if (size % MiB > 0)
            bufferState.blockCount++;

        if (isMp4) {
            Mp4HeaderParser mp4 = new Mp4HeaderParser(url, size);
            if (mp4.errorMessage != null) {
                return false;
            }
            // Uses int division. A bitrate of 1,000,000 gives 5 + 4*2 = 13 initial blocks, 26 per
            // continue run and a threshold of 100. A bitrate of 13,000,000 gives 109 initial
            // blocks and a threshold of 209.
            bufferState.initialBlocks = 5 + mp4.bitrate / 250000 * 2;
            bufferState.continueBlocks = bufferState.initialBlocks * 2;
            if (bufferState.initialBlocks > 100) {
                bufferState.fillThreshold = bufferState.initialBlocks + 100;
            } else
                bufferState.fillThreshold = 100;
            // Example: a moov box at 2,000,000 with length 100,000 gives headFirst 1 and headLast
            // 2,099,999 / 1,048,576 = 2.
            bufferState.headFirst = (int) (mp4.moovHeader.position / MiB);
            bufferState.headLast = (int) ((mp4.moovHeader.position + mp4.moovHeader.length - 1) / MiB);
            bufferState.tailFirst = (int) (mp4.mdatHeader.position / MiB);
            // Header blocks plus the first run: the 100% figure that header and initial progress
            // climb toward.
            bufferState.bufferedBlocks = bufferState.headLast - bufferState.headFirst + 1 + bufferState.initialBlocks;

            mp4Source = mp4;
        } else {
            Mp3FrameScanner plain = new Mp3FrameScanner(url, size);
            if (plain.errorMessage != null ) {
                return false;
            }
            // Non-mp4 files use fixed sizes: runs of 10 blocks first, 30 after that, and a
            // threshold of 100.
            bufferState.initialBlocks = 10;
            bufferState.continueBlocks = 10 * 3;
            bufferState.fillThreshold = 100;
            // Example: audioStartPos 3,000,000 gives plainHeaderBlocks 2 and bufferedBlocks 2 + 1
            // + 10 = 13.
            bufferState.plainHeaderBlocks = (int)(plain.audioStartPos / MiB);
            bufferState.bufferedBlocks = bufferState.plainHeaderBlocks + 1 + bufferState.initialBlocks;

            plainSource = plain;
        }
        return true;
    }


    /**
     * Synchronized, so only one read runs at a time. Reads past the end are clamped to totalSize,
     * and a start at or beyond totalSize returns -1, the end of the stream.
     */
    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) {
        int requestedSize = size;
        // Example with totalSize 3,500,000: position 3,400,000 and size 200,000 is cut to size
        // 100,000.
        if (position + size > totalSize) {
            if (position >= totalSize) {
                Log.d(tag,"[readAt]   position: (" + position + ")  read_size: (" + size
                        + ") > File size (" + totalSize + ")");
                return -1;
            } else
                size = (int) (totalSize - position);
        }
        byte[] retBuffer = new byte[size];
        // indexEnd comes from the byte just past the request. A read that ends exactly on a block
        // boundary therefore also visits the next block and copies zero bytes from it, unless the
        // clamp below moves it.
        int indexStart = (int) (position / MiB);
        int indexEnd  = (int) ((position + size) / MiB);
        if (indexEnd >= buffers.length) indexEnd = buffers.length - 1;

        for (int i = indexStart; i < indexEnd + 1; i ++) {
            bufferInfo.readIndex = i;
            // For a missing block behind writeIndex, with no user jump, the block is filled here
            // while this synchronized read waits. Otherwise the listener gets onError(i) and
            // onBufferStart(i) re-buffers from that block, blocking until the initial run ends.
            if (!buffers[i].filled) {
                Log.d(tag,"[readAt] buffer_list[" + i + "] ReadIndex = " + bufferInfo.readIndex
                        + ", WriteIndex = " + bufferInfo.writeIndex + ", postion = " + position
                        + ", size = " + requestedSize);
                if (bufferInfo.readIndex < bufferInfo.writeIndex && !userInterrupted) {
                    Log.d(tag,"NOT user_interrupted (" + userInterrupted + ") || " +
                            "ReadIndex(" + bufferInfo.readIndex  + ") == WriteIndex(" +
                            bufferInfo.writeIndex + ")" );
                    int write_index = bufferInfo.writeIndex;
                    if (!fillBuffer(i)) {
                        progressListener.onTextReady(lastError);
                        state = State.STOP;
                        return -1;
                    }
                    // fillBuffer moves writeIndex to i. Putting the old value back lets the
                    // continue task resume where it was.
                    bufferInfo.writeIndex = write_index;
                } else {
                    Log.d(tag,"user_interrupted (" + userInterrupted + ") || " +
                            "ReadIndex(" + bufferInfo.readIndex  + ") == WriteIndex(" +
                            bufferInfo.writeIndex + ")" );
                    progressListener.onError(i);
                    onBufferStart(i);
                } //end if - else if
            }

            long start = 0;
            long lengt = 0;
            long offst = 0;
            try {
                // The first block is copied from position-offset, middle blocks whole, and the
                // last block from its own start. Example: position 1,000,000 and size 200,000
                // copies 48,576 bytes from block 0, then 151,424 bytes from block 1 at output
                // offset 48,576.
                if (i == indexStart) {
                    start = (int) (position - buffers[i].offset);
                    lengt = (int) (buffers[i].offset + MiB - position);
                    if (lengt > size) lengt = size;
                } else if (i == indexEnd) {
                    if (position + size > totalSize) {
                        lengt = size;
                    } else {
                        lengt = (int) (position + size - buffers[i].offset);
                    }
                    offst = (int) (buffers[i].offset - position);
                } else {
                    lengt = MiB;
                    offst = buffers[i].offset - position;
                }
                System.arraycopy(buffers[i].data, (int) start, retBuffer, (int) offst, (int) lengt);
                // Frees the block a fixed distance behind the one just read, which lets the
                // throttled continue task go on.
                releaseBehind(i);
            } catch (Exception ex) {
                Log.d(tag, "[readAt] Read buffer("+ indexStart + "~" + indexEnd + ")" );
                Log.d(tag, "[readAt] System.arraycopy(" +  position + "," + size + ")"  );
                Log.d(tag, "[readAt] Read buffer(" + i + ") System.arraycopy(" +  start + "," + lengt + ")   " + ex.getMessage());
                return -1; // no data for this block: nothing is handed on as if read
            }
        }

        try {
            // Copies from the temporary array into the caller's buffer. The clamped size is
            // returned as the number of bytes read.
            System.arraycopy(retBuffer, 0, buffer, offset, size);
        } catch (Exception ex) {
            Log.d(tag, "[readAt] Read buffer("+ indexStart + "~" + indexEnd + ")" );
            Log.d(tag, "[readAt] System.arraycopy(" +  position + "," + size + ")"  + ex.getMessage());
        }

        return size;
    }

    @Override
    public synchronized long getSize() {
        return totalSize;
    }

    @Override
    public synchronized void close() {
        // Does nothing. Blocks are freed by releaseBuffer, releaseBehind and the stop paths of the
        // tasks.
        ;;
    }

    /**
     * Frees only blocks marked filled and lowers filledBlocks once for each. This keeps the count
     * equal to the number of filled blocks, and repeated calls on one block change nothing.
     */
    public void releaseBuffer(int index) {
        if (index < 0) return;
        if (buffers[index] == null) return;
        if (buffers[index].filled ) {
            buffers[index].data = null;
            buffers[index].offset = 0;
            buffers[index].length = MiB;
            buffers[index].filled = false;
            bufferInfo.filledBlocks --;
            Log.d(tag,"Release Buffer(" + index+ ") ---");
        }
    }

    /**
     * Frees the block initialBlocks behind index for mp4, or continueBlocks behind for other
     * files. With continueBlocks 30, reading block 40 frees block 10. For mp4 it keeps the header
     * blocks, the final block and the five blocks from tailFirst, and does nothing while reading a
     * header block or the last block.
     */
    public void releaseBehind(int index) {
        int releaseIndex = index - (isMp4 ? bufferInfo.initialBlocks : bufferInfo.continueBlocks);
        if (releaseIndex < 0) return;
        if (isMp4) {
            if (index >= bufferInfo.headFirst && index <= bufferInfo.headLast) return;
            if (index == bufferInfo.blockCount - 1) return;
            if (releaseIndex >= bufferInfo.headFirst && releaseIndex <= bufferInfo.headLast)  return;
            if (releaseIndex < bufferInfo.tailFirst + 5) return;
        }
        releaseBuffer(releaseIndex);
    }

    /**
     * Only sets STOP. The running task notices it at its next check, then frees blocks and marks
     * the source CLOSED.
     */
    public void stop() {
        Log.d(tag,"stop() and release all buffer!");
        state = State.STOP;
    }


    /**
     * Only sets userInterrupted, so the next missing block in readAt restarts buffering there. It
     * returns false.
     */
    public boolean forward15() {
        Log.d(tag,"forward15()");
        userInterrupted = true;
        return false;
    }

    /**
     * Points writeIndex one block before blockIndex (not below 0), runs the initial task on a new
     * thread and waits for it. That task starts the continue task before ending, so the join
     * returns while buffering goes on. An interrupted join reports lastError and sets STOP.
     */
    public void onBufferStart(int blockIndex) {
        state = State.INITIAL;
        bufferInfo.writeIndex = blockIndex - 1;
        if (bufferInfo.writeIndex < 0) bufferInfo.writeIndex = 0;
        Thread initialThread = new Thread(initialTask);
        initialThread.start();
        try {
            Log.d(tag, "initialThread.join()");
            initialThread.join();
        } catch (Exception ex) {
            progressListener.onTextReady(lastError);
            state = State.STOP;
        }
    }
    /**
     * Uses blockIndex only in the log. It sets the same flag as forward15 and returns true.
     */
    public boolean jump(int blockIndex) {
        Log.d(tag,"jump(" + blockIndex + ")");
        userInterrupted = true;

        return true;
    }

    /**
     * Entry point for a new source. It starts the header task on its own thread and returns at
     * once.
     */
    public void startLoading() {
        state = State.LOADING;
        Thread initialThread = new Thread(loadHeaderTask);
        initialThread.start();
    }

    public boolean isBlockReady(int mills) {
        // Maps a position in 0..mediaDuration linearly onto block indexes 0..blockCount-1. The
        // multiplication is done in int before the division.
        int blockIndex = (int)(mills * (bufferInfo.blockCount - 1) / MainActivity.mediaDuration);
        // Example with mediaDuration 200,000, blockCount 11 and mills 100,000: block
        // 100,000*10/200,000 = 5 is checked.
        if (buffers[blockIndex].filled) return true;
        return false;
    }


}
