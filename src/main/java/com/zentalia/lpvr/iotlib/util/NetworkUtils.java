package com.zentalia.lpvr.iotlib.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Locale;

public class NetworkUtils {

    /**
     * The Wi-Fi MAC as lower-case "aa:bb:..", read from wlan0, else from WifiManager (which gives
     * 02:00:00:00:00:00 from Android 6 on). Null when neither can be read.
     */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format(Locale.US, "%02x", b));
                }
                return sb.toString();
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
