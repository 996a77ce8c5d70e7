/*
 * Holds one location type string, which it lets callers set but not read.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class LocationTypeUpload {
    private String locationType;

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }
}
