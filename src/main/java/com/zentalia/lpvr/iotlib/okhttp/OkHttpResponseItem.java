package com.zentalia.lpvr.iotlib.okhttp;

import okhttp3.Headers;

/**
 * Plain holder filled by HttpRequestUtils.parseResponse and handed to ResultCallback.onSuccess.
 */
public class OkHttpResponseItem {
    public byte[] bytes;
    public String body;
    public Headers headers;
    public int code;
}
