/*
 * Callbacks DownloadTask's handler invokes on finish, progress fraction, pause and cancel.
 */
package com.zentalia.lpvr.blelib.ota.download;

public interface DownloadListner {
    void onFinish();

    void onProgress(float progress);

    void onPause();

    void onCancel();
}
