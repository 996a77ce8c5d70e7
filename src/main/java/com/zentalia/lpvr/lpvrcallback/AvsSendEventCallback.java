package com.zentalia.lpvr.lpvrcallback;

/**
 * Outcome of one event sent to AVS. complete() follows success or failure on every path.
 */
public interface AvsSendEventCallback {

    void success(int code);

    void failure();

    void complete();
}
