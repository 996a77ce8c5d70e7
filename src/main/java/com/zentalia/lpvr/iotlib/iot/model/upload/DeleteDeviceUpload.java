/*
 * Holds the two strings, a device uid and an activation code, that identify the device to delete;
 * both start null and are set only through the setters.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

@NotProguard
public class DeleteDeviceUpload {

    private String deviceUid;
    private String activationCode;

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }
}
