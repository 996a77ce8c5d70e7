package com.selnevex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selnevex.utils.crash.DateFormats;
import com.selnevex.utils.resource.LogPaths;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Writes this app's log into the App log folder while it runs.
 */
public class LogCatService extends Service {
    private Process logcat;

    /**
     * logcat appends the log, which an app can only read for itself, to one file a day until the
     * service is destroyed.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        File dir = new File(LogPaths.APP_LOG_DIR);
        dir.mkdirs();
        String file = new File(dir, "app-" + DateFormats.formatDate(new Date()) + ".log").getAbsolutePath();
        try {
            logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", file});
        } catch (IOException e) {
            Log.e("LogCatService", "logcat not started", e);
        }
    }

    @Override
    public void onDestroy() {
        if (logcat != null) {
            logcat.destroy();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
