/*
 * Part of the Robolectric host: the app as installed on a device whose settings a run has already
 * pointed at the stand-ins. MainApplication.onCreate builds the library, which reads url_endpoint
 * once, so the settings a run puts here (in @BeforeClass, with
 * @Config(application = HostApplication.class)) are written to the library's preferences first.
 * Like a device it has an ANDROID_ID (Robolectric leaves it empty), which the sign-in address
 * carries as the device serial number.
 */
package com.selnevex.run;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.selnevex.MainApplication;
import com.zentalia.lpvr.avslib.utility.AvsUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class HostApplication extends MainApplication {
    public static final Map<String, String> settings = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        SharedPreferences.Editor edit = AvsUtil.getPreferences(this).edit();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            edit.putString(setting.getKey(), setting.getValue());
        }
        edit.apply();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        super.onCreate();
    }
}
