package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * Asks for the sign-up code again.
 */
@NotProguard
public class ResendConfirmCodeUpload {
    private String username;

    public void setUsername(String username) {
        this.username = username;
    }
}
