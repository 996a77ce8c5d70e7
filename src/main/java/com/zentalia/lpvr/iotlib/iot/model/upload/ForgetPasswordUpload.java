package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * Asks for a password reset code.
 */
@NotProguard
public class ForgetPasswordUpload {
    private String username;

    public void setUsername(String username) {
        this.username = username;
    }
}
