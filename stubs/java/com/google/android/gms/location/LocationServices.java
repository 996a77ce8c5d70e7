/*
 * Stand-in for play-services-location's LocationServices (Google Play services is not on a JVM or
 * under Robolectric): hands out the stand-in FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
