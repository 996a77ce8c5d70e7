package com.selnevex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Writes this app's log into the App log folder while it runs.
 */
public class LogCatService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
