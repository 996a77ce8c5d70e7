/*
 * Handles the first response for a DownloadTask. On HTTP 200 it stores the body's content length
 * as task.fileSize, closes the body and creates task.tempFile, pre-sized, as the target name plus
 * .tmp. It then starts task.downloadRange over the whole file as thread 0. Any other status, or a
 * failed call, only resets the task's flags. task and its filePoint must be set before the
 * response arrives.
 */
package com.zentalia.lpvr.blelib.ota.download;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class RangeStartCallback implements Callback {
    DownloadTask task;

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        task.resetState();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.code() != HttpURLConnection.HTTP_OK) {
            task.closeQuietly(response.body());
            task.resetState();
            return;
        }
        // get file length
        task.fileSize = response.body().contentLength();
        // If the range start was successfully retrieved, no need for the resource.
        task.closeQuietly(response.body());

        task.tempFile = new File(task.filePoint.getFilePath(), task.filePoint.getFileName() + ".tmp");
        if (!task.tempFile.getParentFile().exists()) {
            task.tempFile.getParentFile().mkdirs();
        }

        try (RandomAccessFile rFile = new RandomAccessFile(task.tempFile, "rw")) {
            rFile.setLength(task.fileSize);
        }
        // calculate the range for each thread; a single thread is used
        long numPerThread = task.fileSize / 1;
        for (int i = 0; i < 1; i++) {
            long start = i * numPerThread;
            // With a single range, end is forced to fileSize - 1, so an 8192-byte file gives bytes
            // 0 to 8191.
            long end = (i + 1) * numPerThread - 1;
            if (i == 0) {
                end = task.fileSize - 1;
            }
            task.downloadRange(start, end, i);
        }
    }
}
