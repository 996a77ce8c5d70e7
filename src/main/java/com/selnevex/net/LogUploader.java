package com.selnevex.net;

import com.selnevex.bean.LogInfoItem;

import java.io.IOException;

/**
 * Uploads the app, crash and firmware logs as one zip.
 */
public class LogUploader {
    public static void uploadLogs(LogInfoItem item, HttpClient.Callback callback) throws IOException {
    }
}
