package com.zentalia.lpvr.lpvrlistener;

/**
 * Outcome of the Amazon login page: the authorization code, a cancel, or a failure.
 */
public interface AmazonAlexaRequestListener {

    void onSuccess(String authCode);

    void onCancel();

    void onFailure(Exception exception);
}
