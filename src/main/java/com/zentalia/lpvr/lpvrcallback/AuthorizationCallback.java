package com.zentalia.lpvr.lpvrcallback;

/**
 * Outcome of an Alexa login.
 */
public interface AuthorizationCallback {

    void onSuccess();

    void onError(Exception exception);

    void onCancel();
}
