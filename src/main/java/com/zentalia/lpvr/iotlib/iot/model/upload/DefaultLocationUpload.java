/*
 * Setter-only body for the member's default place; nothing here reads the values back. Its field
 * names must keep matching the ones the location endpoint returns.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * The member's default place, under the names /member/location/get returns them.
 */
@NotProguard
public class DefaultLocationUpload {
    private String locationType;
    private String placeId;
    private String placeName;
    private String placeAddress;
    /**
     * The coordinates are primitive doubles, so one that is never set holds 0.0, not null.
     */
    private double placeLat;
    private double placeLng;

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public void setPlaceAddress(String placeAddress) {
        this.placeAddress = placeAddress;
    }

    public void setPlaceLat(double placeLat) {
        this.placeLat = placeLat;
    }

    public void setPlaceLng(double placeLng) {
        this.placeLng = placeLng;
    }
}
