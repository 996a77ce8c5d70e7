/*
 * Downloads one file by HTTP range into a pre-sized .tmp file, keeping the last written offset in
 * a .cache file so a stopped transfer can resume. downloadRange does the I/O in an OkHttp callback
 * and reports by posting messages 1 to 4 (progress, finish, pause, cancel). handleMessage runs on
 * the Handler's Looper thread: it sums progress, renames the .tmp on finish, clears the flags and
 * calls the listener. filePoint must be set, and RangeStartCallback must fill in fileSize and
 * tempFile, before downloadRange runs.
 */
package com.zentalia.lpvr.blelib.ota.download;

import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadTask extends Handler {
    private HttpUtil httpUtil = new HttpUtil();
    /**
     * Holds the source URL, target directory and file name. RangeStartCallback and downloadRange
     * both read it, so it must be set first.
     */
    FilePoint filePoint;
    /**
     * paused and canceled are read before each buffer is written, so a change takes effect within
     * one read.
     */
    private boolean paused;
    private boolean canceled;
    long fileSize;
    private boolean running;
    private DownloadListner listener;
    // a single thread downloads each file
    private File[] threadFiles = new File[1];
    /**
     * Counts the bytes written by each range, measured from that range's own start. The array has
     * length 1, so threadId must be 0.
     */
    private long[] threadProgress = new long[1];
    File tempFile;
    private int pauseCount;
    private int cancelCount;
    private int finishCount;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The file and the state are settled whether or not a listener is set.
        switch (msg.what) {
            case 1:
                // Notify the main thread about the progress updates.
                long totalProgress = 0;
                for (long threadProgres : threadProgress) {
                    totalProgress += threadProgres;
                }
                // For example, 2048 of 8192 bytes gives 0.25. Since currentProgress starts from
                // the cached offset, the total includes bytes written by earlier runs.
                float progress = totalProgress * 1.0f / fileSize;
                if (listener != null) {
                    listener.onProgress(progress);
                }
                break;
            case 2:
                finishCount++;
                if (finishCount % 1 == 0) {
                    tempFile.renameTo(new File(filePoint.getFilePath(), filePoint.getFileName()));
                    resetState();
                    if (listener != null) {
                        listener.onFinish();
                    }
                }
                break;
            case 3:
                pauseCount++;
                if (pauseCount % 1 == 0) {
                    resetState();
                    if (listener != null) {
                        listener.onPause();
                    }
                }
                break;
            case 4:
                cancelCount++;
                if (cancelCount % 1 == 0) {
                    resetState();
                    // Reset the download progress.
                    threadProgress = new long[1];
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
                break;
        }
    }

    public void downloadRange(final long rangeStart, final long rangeEnd, final int threadId) throws IOException {
        // Try to reload the status written to the file from the cache to allow resumable transfer.
        File cacheFile = new File(filePoint.getFilePath(), "thread" + threadId + "_" + filePoint.getFileName() + ".cache");
        // threadId must be 0 because both arrays have length 1. For fw.bin the cache file is
        // thread0_fw.bin.cache in the target directory.
        threadFiles[threadId] = cacheFile;
        // Mode rwd creates the file if it is absent and writes each offset update to storage
        // synchronously, so the saved value survives a crash.
        final RandomAccessFile cacheHandler = new RandomAccessFile(cacheFile, "rwd");
        long start = rangeStart;
        if (cacheFile.exists()) {
            // An empty cache gives null and a non-number fails to parse. Both raise
            // NumberFormatException, which is caught below, so start stays at rangeStart.
            String startsPos = cacheHandler.readLine();
            try {
                start = Integer.parseInt(startsPos);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        final long finalStart = start;
        httpUtil.downloadFileByRange(filePoint.getUrl(), start, rangeEnd, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                running = false;
                // Stopped as by a pause: the cache file keeps the offset to resume from.
                closeQuietly(cacheHandler);
                sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 206 Partial Content is written; a full 200 response or an error code is
                // handled as a pause.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    InputStream is = response.body().byteStream();
                    RandomAccessFile target = new RandomAccessFile(tempFile, "rw");
                    // Seeking to the resume offset puts each byte at the same position it has in
                    // the remote file.
                    target.seek(finalStart);
                    byte[] buffer = new byte[1024 << 2 ];
                    int length = -1;
                    int total = 0;
                    while ((length = is.read(buffer)) > 0) {
                        if (canceled) {
                            closeQuietly(cacheHandler, target, is, response.body());
                            // The cache file is deleted but the .tmp stays, so the next run starts
                            // again at rangeStart and overwrites it.
                            deleteFiles(cacheFile);
                            sendEmptyMessage(4);
                            return;
                        }
                        if (paused) {
                            closeQuietly(cacheHandler, target, is, response.body());
                            sendEmptyMessage(3);
                            return;
                        }
                        target.write(buffer, 0, length);
                        total += length;
                        // This is an absolute offset in the file: resuming at 1000 and writing
                        // 4096 bytes gives 5096.
                        final long currentProgress = finalStart + total;
                        // The current progress is recorded in the cache file in order to quickly recover from failures during resumable transfers
                        cacheHandler.seek(0);
                        // Offsets only grow within a run, so each write from position 0 is at
                        // least as long as the digits it replaces.
                        cacheHandler.write((currentProgress + "").getBytes("UTF-8"));
                        // Reocrd the current progress to be used by the main thread.
                        threadProgress[threadId] = currentProgress - rangeStart;
                        // Notifiy the main thread to update the progress UI.
                        sendEmptyMessage(1);
                    }
                    closeQuietly(cacheHandler, target, is, response.body());
                    // Delete the cache file.
                    deleteFiles(cacheFile);
                    sendEmptyMessage(2);
                } else {
                    // resume download failed: stopped as by a pause
                    resetState();
                    closeQuietly(cacheHandler, response.body());
                    sendEmptyMessage(3);
                }
            }
        });
    }

    /**
     * Closes each non-null target in order. An IOException is printed and ends the loop, so the
     * targets after it stay open.
     */
    void closeQuietly(Closeable... targets) {
        try {
            for (Closeable target: targets) {
                if (target != null) {
                    target.close();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            targets = null;
        }
    }

    private void deleteFiles(File... targets) {
        for (File file : targets) {
            if (file != null) {
                file.delete();
            }
        }
    }

    void resetState() {
        paused = false;
        canceled = false;
        running = false;
    }
}
