/*
 * Starts the app under Robolectric and checks its bridge: the six native modules in registration
 * order, a player-state constant, and each getter's answer before any sign-in or speaker link,
 * plus the debug switch. A second test shows skipAlexaApp opening the store page when no launcher
 * resolves for the companion package, and launching that package's launcher activity once the
 * package manager resolves one.
 */
package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.run.JsSide;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startBuildsTheSixModulesThatAnswer() {
        JsSide js = JsSide.start();
        // The key set is compared as a list, so the modules' order is asserted as well.
        assertEquals(Arrays.asList("LPAVSBTManagerRN", "LPAVSManagerRN", "LPAlexaAccountRN", "LPAVSPlayerRN",
                "FeedBackRNManager", "LPAVSOTAManagerRN"), new ArrayList<>(js.activity.getNativeModules().keySet()));
        // lp_player_state is a nested map from state names to numbers; its finished state is 5.
        assertEquals(5, ((Map<?, ?>) js.constants("LPAVSPlayerRN").get("lp_player_state")).get("lp_player_state_finished"));
        // call answers with an array; these getters put their value in slot 1,
        // getDeviceInformation its map in slot 2.
        assertEquals("1.0", js.call("LPAVSManagerRN", "getVersion")[1]);
        assertEquals(0, js.call("LPAVSManagerRN", "getSpeechState")[1]);
        assertEquals(false, js.call("LPAVSManagerRN", "hasInstalledAlexa")[1]);
        // Defaults before sign-in and before any speaker link: account state 2, BT state 1.
        assertEquals(2, js.call("LPAlexaAccountRN", "getState")[1]);
        assertEquals(1, js.call("LPAVSBTManagerRN", "getState")[1]);
        assertEquals("Unknow", ((WritableNativeMap) js.call("LPAVSBTManagerRN", "getDeviceInformation")[2]).getString("Project"));
        assertEquals(0, js.call("LPAVSPlayerRN", "getState")[1]);
        // The volume depends on the device's audio state, so only its type is checked.
        assertTrue(js.call("LPAVSPlayerRN", "getVolume")[1] instanceof Integer);
        assertEquals(false, js.call("LPAVSPlayerRN", "getIsPlaying")[1]);
        assertEquals(false, js.call("LPAVSOTAManagerRN", "getIsUpgrading")[1]);

        js.call("LPAVSManagerRN", "switchDebug");
        // One switchDebug call from the default leaves the manager's debug flag on.
        assertTrue(LPAVSManager.getInstance(js.activity).isSwitchDebug());
    }

    @Test
    public void skipAlexaAppOpensTheAppOrElseItsStorePage() {
        JsSide js = JsSide.start();
        Application app = RuntimeEnvironment.getApplication();
        js.call("LPAVSManagerRN", "skipAlexaApp");
        // Nothing resolves the launcher intent yet, so the activity started is a view of the store
        // page.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.amazon.dee.app", store.getDataString());

        ResolveInfo alexa = new ResolveInfo();
        alexa.activityInfo = new ActivityInfo();
        alexa.activityInfo.packageName = "com.amazon.dee.app";
        alexa.activityInfo.name = "com.amazon.dee.app.Launcher";
        // Registers a launcher activity for the package so the launch intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.amazon.dee.app"), alexa);
        js.call("LPAVSManagerRN", "skipAlexaApp");
        assertEquals("com.amazon.dee.app.Launcher", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The same registration makes hasInstalledAlexa report true.
        assertEquals(true, js.call("LPAVSManagerRN", "hasInstalledAlexa")[1]);
    }
}
