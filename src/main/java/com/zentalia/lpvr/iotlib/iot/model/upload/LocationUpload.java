package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * The device's live position, named like the place coordinates that /member/location/get returns.
 */
@NotProguard
public class LocationUpload {
    private double placeLat;
    private double placeLng;
    private String deviceUid;

    public LocationUpload(double latitude, double longitude, String deviceUid) {
        this.placeLat = latitude;
        this.placeLng = longitude;
        this.deviceUid = deviceUid;
    }
}
