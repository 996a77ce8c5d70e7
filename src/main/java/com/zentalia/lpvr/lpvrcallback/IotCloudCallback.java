package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.ResponseEntity;

/**
 * Answers one IoT cloud call: the parsed envelope when its code is "0", else the server's message
 * (or a local one such as "not login"), or the exception of a failed request.
 */
public interface IotCloudCallback {

    void onSuccess(ResponseEntity responseEntity);

    void onFailure(String message);

    void onFailure(Exception e);
}
