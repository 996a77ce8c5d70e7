package com.zentalia.lpvr.iotlib.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Location permission check, and the system LocationManager fallback used when Google Play
 * services has no last location.
 */
public class LocationUtil {

    public interface LocationCallBack {
        void onSuccess(Location location);

        void onFail(String msg);
    }

    /**
     * True when fine or coarse location is granted. Otherwise the callback hears why and false is
     * returned.
     */
    public static boolean checkPermission(Context context, LocationCallBack callback) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        callback.onFail("location permission not granted");
        return false;
    }

    /**
     * Answers with the last known GPS or network fix. Without one, the first enabled of the two
     * providers is asked for a single update, delivered on the main looper.
     */
    @SuppressLint("MissingPermission")
    public static void getCurrentLocation(Context context, final LocationCallBack callback) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            String provider = null;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!lm.isProviderEnabled(p)) {
                    continue;
                }
                Location last = lm.getLastKnownLocation(p);
                if (last != null) {
                    callback.onSuccess(last);
                    return;
                }
                if (provider == null) {
                    provider = p;
                }
            }
            if (provider == null) {
                callback.onFail("no location provider enabled");
                return;
            }
            lm.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onSuccess(location);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    lm.removeUpdates(this);
                    callback.onFail(provider + " disabled");
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            callback.onFail(e.getMessage());
        }
    }
}
