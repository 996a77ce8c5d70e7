package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * Trades the refresh token for a new access token.
 */
@NotProguard
public class RefreshTokenUpload {
    private String username;
    private String refreshToken;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
