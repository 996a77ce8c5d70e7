/*
 * Drives the host activity through JsSide under Robolectric and checks each outcome in what the
 * shadow application and activity record: permission requests, started services and activities,
 * broadcasts and the latest alert dialog. Those records pile up across the steps, so the test
 * clears or consumes entries before each check to make the next lookup return only what that step
 * caused. js.idle lets work the screen posted run before each check.
 */
package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.selnevex.run.JsSide;
import com.selnevex.service.LogCatService;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HostScreenTest {
    /**
     * Job 5: after setProtocolType the screen asks for its permissions, starts the log service, and
     * with GPS off shows the dialog whose Settings button opens the location settings and, back
     * from there, asks again; Back goes home; a configuration change is broadcast; a later request
     * answered in part is a denial.
     */
    @Test
    public void permissionsGpsDialogBackAndConfiguration() {
        Application app = RuntimeEnvironment.getApplication();
        JsSide js = JsSide.start();
        // GPS is switched off before anything runs, so the screen finds it off once permissions
        // are granted and shows the dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        js.call("LPAVSManagerRN", "setProtocolType", "ble");
        // The list is compared in order and in full, so for "ble" RECORD_AUDIO must not be among
        // the permissions asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(js.activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // the user allows them in the system's permission screen
        shadowOf(js.activity).getNextStartedActivityForResult();
        // Granting in the shadow application as well keeps permission checks in step with the
        // results handed to the callback.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Clears earlier starts, so the next started service can only be one the permission result
        // caused.
        shadowOf(app).clearStartedServices();
        js.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        js.idle(50);
        assertEquals(LogCatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button is the dialog's Settings button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        js.idle(50);
        ShadowActivity.IntentForResult settings = shadowOf(js.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The result is CANCELED and GPS is still off, so the screen is expected to ask again.
        shadowOf(js.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        js.idle(50);
        // A new dialog object is shown, not the first one left open.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Clears earlier starts, so the next started activity is the one the Back key caused.
        shadowOf(app).clearNextStartedActivities();
        // True means the activity consumed the key.
        assertTrue(js.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Copies the current configuration so that only the orientation differs.
        Configuration landscape = new Configuration(js.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        js.activity.onConfigurationChanged(landscape);
        // get() throws when no broadcast has that action, which fails the test.
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "onConfigurationChanged".equals(i.getAction())).findFirst().get();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);

        // HFP asks for the microphone too: allowing the rest without it counts as a denial, so the
        // setup does not go on
        LPAVSManager.getInstance(app).setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        js.activity.requestAppPermissions();
        request = shadowOf(js.activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Only RECORD_AUDIO is denied; every other permission is granted.
            results[i] = request.requestedPermissions[i].equals(Manifest.permission.RECORD_AUDIO) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        // The first slot is granted, so the single denial sits further in and still has to count.
        assertEquals(PackageManager.PERMISSION_GRANTED, results[0]);
        shadowOf(app).clearStartedServices();
        js.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        js.idle(50);
        // Null means no service started after the partly denied result.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
