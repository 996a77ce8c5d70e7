/*
 * The app's start (README): boots MainApplication and MainActivity under Robolectric with the
 * stand-ins they need, then plays the JavaScript side briefly and prints what the native side
 * answers. Run with: mvn -q test -Dtest=AppStart
 */
package com.selnevex.run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        JsSide js = JsSide.start();
        for (String name : js.activity.getNativeModules().keySet()) {
            System.out.println("[JS] NativeModules." + name + " constants " + js.constants(name));
        }
        js.call("LPAVSManagerRN", "getVersion");
        js.call("LPAVSManagerRN", "getSpeechState");
        js.call("LPAVSManagerRN", "hasInstalledAlexa");
        js.call("LPAlexaAccountRN", "getState");
        js.call("LPAVSBTManagerRN", "getState");
        js.call("LPAVSBTManagerRN", "getDeviceInformation");
        js.call("LPAVSPlayerRN", "getState");
        js.call("LPAVSPlayerRN", "getVolume");
        js.call("LPAVSPlayerRN", "getIsPlaying");
        js.call("LPAVSOTAManagerRN", "getIsUpgrading");
        IotExample.run(js);
    }
}
