package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * Confirms a sign-up with the code the user received.
 */
@NotProguard
public class VerificationUpload {
    private String username;
    private String code;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
