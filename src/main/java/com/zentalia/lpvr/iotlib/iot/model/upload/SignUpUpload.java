/*
 * Setter-only holder for the sign-up fields, the same as the sign-in body plus an email; any field
 * never set stays null.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * Sign-up request body. The password is already RSA-encrypted.
 */
@NotProguard
public class SignUpUpload {
    private String username;
    private String password;
    private String email;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
