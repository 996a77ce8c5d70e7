/*
 * Does nothing on either result, so subclasses can override only one.
 */
package com.zentalia.lpvr.iotlib.okhttp;

public class IOkHttpRequestCallback extends HttpRequestUtils.ResultCallback {

    @Override
    public void onFailure(Exception ex) {

    }

    @Override
    public void onSuccess(Object response) {

    }
}
