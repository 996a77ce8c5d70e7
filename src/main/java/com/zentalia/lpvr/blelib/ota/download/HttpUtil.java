/*
 * Asks a server for one byte range of a file on the shared long-timeout client; the call returns
 * at once and the callback later gets the response or the failure.
 */
package com.zentalia.lpvr.blelib.ota.download;

import android.content.Context;

import com.zentalia.lpvr.avslib.connection.ClientUtil;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * Range requests for DownloadTask; context gives HttpUtilCredentialsProvider the key pair.
 */
class HttpUtil {
    Context context;

    void downloadFileByRange(String url, long start, long end, Callback callback) {
        // Both ends of an HTTP range are inclusive, so start 0 and end 1023 ask for the first 1024
        // bytes.
        Request request = new Request.Builder().url(url).header("RANGE", "bytes=" + start + "-" + end).build();
        ClientUtil.getInstance().getLongTimeoutClient().newCall(request).enqueue(callback);
    }
}
