package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * Looks up a member by the given value.
 */
@NotProguard
public class LookUpMemberEmailUpload {
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
