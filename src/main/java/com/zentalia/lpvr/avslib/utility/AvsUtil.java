package com.zentalia.lpvr.avslib.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Static helpers shared by the library: one preferences file, the network check, toasts from any
 * thread and logging of long texts.
 */
public class AvsUtil {
    private static final int LOG_CHUNK = 3000;

    /**
     * Every caller gets the same file, whatever context it passes.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("lpvr_avs", Context.MODE_PRIVATE);
    }

    public static boolean isNetworkAvalible(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Callers run on worker threads, so the toast is posted to the main looper.
     */
    public static void showAuthToast(Context context, final String message) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Logcat cuts long lines, so the text is logged in chunks.
     */
    public static void printLongLog(String tag, String message) {
        if (message == null) {
            Log.i(tag, "null");
            return;
        }
        for (int i = 0; i < message.length(); i += LOG_CHUNK) {
            Log.i(tag, message.substring(i, Math.min(message.length(), i + LOG_CHUNK)));
        }
    }
}
