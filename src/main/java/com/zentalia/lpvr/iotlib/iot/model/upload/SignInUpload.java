/*
 * Setter-only holder for the two sign-in fields; nothing reads them back here, and a field never
 * set stays null.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * Sign-in request body. The password is already RSA-encrypted.
 */
@NotProguard
public class SignInUpload {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
