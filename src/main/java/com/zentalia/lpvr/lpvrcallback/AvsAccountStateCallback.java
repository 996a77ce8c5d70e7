package com.zentalia.lpvr.lpvrcallback;

/**
 * Result of an account check: a valid access token, no login, or a failure.
 */
public interface AvsAccountStateCallback {

    void onAccountValid(String accessToken);

    void onAccountNotLogin();

    void onFailure(Exception exception);
}
