package com.zentalia.lpvr.iotlib.okhttp;

/**
 * The one HttpRequestUtils instance, created on first use, so every request shares one client.
 */
public class OkHttpUtils extends HttpRequestUtils {
    private static volatile OkHttpUtils instance;

    public static OkHttpUtils getInstance() {
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils();
                }
            }
        }
        return instance;
    }
}
