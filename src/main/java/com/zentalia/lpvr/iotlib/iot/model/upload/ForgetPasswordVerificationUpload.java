package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * Sets a new password with the reset code. The new password is already RSA-encrypted.
 */
@NotProguard
public class ForgetPasswordVerificationUpload {
    private String username;
    private String code;
    private String newPassword;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
