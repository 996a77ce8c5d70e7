package com.selnevex.net;

import com.selnevex.MainApplication;
import com.selnevex.bean.LogInfoItem;
import com.selnevex.utils.resource.LogPaths;
import com.zentalia.lpvr.avslib.utility.AvsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSource;
import okio.Okio;

/**
 * Uploads the app, crash and firmware logs as one zip.
 */
public class LogUploader {
    /**
     * Zips the App, Crash and Firmware folders into LogPaths.LOG_ZIP and posts it with the item's
     * fields as a multipart form. The answer's body is the confirmation id. The zip is sent from
     * memory, so a later feedback may rewrite the file while this one is still uploading.
     */
    public static synchronized void uploadLogs(LogInfoItem item, HttpClient.Callback callback) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String path : new String[]{LogPaths.APP_LOG_DIR, LogPaths.CRASH_DIR, LogPaths.FIRMWARE_DIR}) {
            File folder = new File(path);
            zip.putNextEntry(new ZipEntry(folder.getName() + "/"));
            File[] files = folder.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile()) {
                    zip.putNextEntry(new ZipEntry(folder.getName() + "/" + files[i].getName()));
                    BufferedSource source = Okio.buffer(Okio.source(files[i]));
                    zip.write(source.readByteArray());
                    source.close();
                }
            }
        }
        zip.close();
        new File(LogPaths.LOG_ROOT).mkdirs();
        FileOutputStream file = new FileOutputStream(LogPaths.LOG_ZIP);
        file.write(bytes.toByteArray());
        file.close();

        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("appName", item.appName)
                .addFormDataPart("subject", item.subject)
                .addFormDataPart("email", item.email)
                .addFormDataPart("desc", item.desc)
                .addFormDataPart("file", new File(LogPaths.LOG_ZIP).getName(),
                        RequestBody.create(MediaType.parse("application/zip"), bytes.toByteArray()))
                .build();
        HttpClient.post(AvsUtil.getPreferences(MainApplication.instance).getString("url_log_upload",
                "https://logs.example/api/v2/logs"), callback, new ArrayList<HttpClient.HttpHeader>(), body);
    }
}
