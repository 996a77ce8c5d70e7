/*
 * Stand-in for play-services-location's FusedLocationProviderClient. The real client asks the
 * Google Play services app, which a JVM or Robolectric does not have; this one answers from the
 * system LocationManager.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * The newest last known fix of any system provider, or null when there is none. Without the
     * location permission the task fails with the SecurityException.
     */
    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location best = null;
            for (String provider : lm.getAllProviders()) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return new Task<>(best, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }
}
