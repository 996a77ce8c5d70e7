/*
 * Hosts the React Native UI and drives the runtime permission and location setup that the AVS
 * stack needs. requestAppPermissions picks permissions from the current protocol type and hands
 * them to requestPermissionList. That method assigns a request code, parks a PermissionCallback
 * under it, and either runs the callback at once or waits for onRequestPermissionsResult. Once
 * permissions are granted, the callback starts the log service, and for BLE-based protocols
 * ensureGpsEnabled shows a blocking dialog until location services are on, looping through
 * onActivityResult. The activity also publishes itself through a static reference and sends Back
 * to the home screen instead of closing.
 */
package com.selnevex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.selnevex.service.LogCatService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ReactActivity {
    /**
     * Set in onCreate; getActiveInstance returns null until then.
     */
    private static MainActivity activeInstance;
    private LPAVSBTManager btManager;
    private LPAVSManager avsManager;
    private List<String> permissionList = new ArrayList<>();
    /**
     * Request codes start at 16 and grow by one per request, so each pending callback gets its own
     * key.
     */
    private int nextRequestCode = 0x10;
    /**
     * Maps each request code to the callback that onRequestPermissionsResult must run for it.
     */
    private SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();
    /**
     * Guards against stacking GPS dialogs; it is set before one is shown and cleared only when the
     * settings screen returns with request code 1.
     */
    private boolean gpsDialogShown;

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "MyReactNativeApp";
    }

    /**
     * Carries the grant outcome in a field that the activity sets before posting the callback to
     * the UI thread; run just forwards that value.
     */
    public abstract static class PermissionCallback implements Runnable {
        private boolean granted;

        @Override
        public void run() {
            onPermissionResult(granted);
        }

        public abstract void onPermissionResult(boolean granted);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebroadcasts each configuration change under the action onConfigurationChanged, with the
        // new Configuration as a parcelable extra, for any registered receiver to pick up.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen is shown before super.onCreate so it appears before React Native
        // starts loading.
        org.devio.rn.splashscreen.SplashScreen.show(this);
        super.onCreate(savedInstanceState);
        avsManager = LPAVSManager.getInstance(this);
        activeInstance = this;
    }

    public static MainActivity getActiveInstance() {
        return activeInstance;
    }

    /**
     * Requests the permissions needed for the current protocol type and continues setup once granted.
     */
    public void requestAppPermissions() {
        // btManager is assigned here, so showGpsDialog and onActivityResult rely on this method
        // having run first.
        this.btManager = avsManager.getBtManager();
        // Location is asked for BLE and HFP_BLE, the same types that later go through
        // ensureGpsEnabled. Audio is asked for every type except BLE and SPP.
        if (avsManager.getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE
                || avsManager.getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (avsManager.getProtocolType() != LpAvsProtocolType.LP_AVS_PROTOCOL_BLE
                && avsManager.getProtocolType() != LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        // For example, with BLE the final list is location, phone state and storage; with HFP_BLE,
        // audio is added as the second entry.
        permissionList.add(Manifest.permission.READ_PHONE_STATE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requestPermissionList(permissionList, new PermissionCallback() {
            @Override
            public void onPermissionResult(boolean granted) {
                if (!granted) {
                    // Any denial closes the activity; the setup below runs only after every
                    // permission is granted.
                    finish();
                } else {
                    startService(new Intent(MainActivity.this, LogCatService.class));
                    if (avsManager.getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
                        avsManager.initTrulyHandsfree();
                    } else if (avsManager.getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE
                            || avsManager.getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE) {
                        ensureGpsEnabled();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // System.exit after super.onDestroy ends the whole process, so no service or static state
        // outlives this activity.
        stopService(new Intent(this, LogCatService.class));
        super.onDestroy();
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back opens the home screen and consumes the key, leaving this activity running in
            // the background rather than finishing it.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            this.startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private synchronized void ensureGpsEnabled() {
        // Below Android M nothing happens, since the runtime location permission and this check do
        // not apply there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (gpsDialogShown) {
                return;
            }
            gpsDialogShown = true;
            // If GPS is already on, showGpsDialog does nothing but the flag stays set, so later
            // calls return early until onActivityResult clears it.
            showGpsDialog();
        }
    }

    private void showGpsDialog() {
        if (!btManager.checkGPSIsOpen()) {
            // The dialog cannot be dismissed; the user must either quit or open location settings.
            new AlertDialog.Builder(this).setTitle(R.string.notifyTitle)
                    .setMessage(R.string.gpsNotifyMsg)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MainActivity.this.finish();
                        }
                    }).setPositiveButton(R.string.setting,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Request code 1 ties the settings screen's return to the handler in
                            // onActivityResult.
                            startActivityForResult(intent, 1);
                        }
                    }).setCancelable(false).show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            gpsDialogShown = false;
            if (!btManager.checkGPSIsOpen()) {
                // If the user comes back with GPS still off, the dialog is shown again, repeating
                // until GPS is on or the user cancels.
                ensureGpsEnabled();
            }
        }
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes not issued by requestPermissionList find no callback and are ignored.
        PermissionCallback pendingHandler = pendingCallbacks.get(requestCode);
        if (pendingHandler != null) {
            // Every result must be a grant. An empty array, as with an interrupted request,
            // counts as denied.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allGranted = allGranted && result == PackageManager.PERMISSION_GRANTED;
            }
            // granted is only ever raised here; it was reset to false when the request was made,
            // so a denial runs the callback with false.
            if (allGranted) {
                pendingHandler.granted = true;
            }
            runOnUiThread(pendingHandler);
        }
    }

    public void requestPermissionList(List<String> permissionList, PermissionCallback handler) {
        if (handler != null) {
            handler.granted = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionList != null && permissionList.size() != 0) {
                int requestCode = nextRequestCode;
                nextRequestCode++;
                // The callback is stored before the checks, so onRequestPermissionsResult can find
                // it by this code.
                pendingCallbacks.put(requestCode, handler);
                boolean allGranted = true;
                for (String s : permissionList) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        allGranted = allGranted && checkSelfPermission(s) == PackageManager.PERMISSION_GRANTED;
                    }
                }
                // When every permission is already held, no dialog is shown and the handler runs
                // with true straight away.
                if (allGranted) {
                    handler.granted = true;
                    runOnUiThread(handler);
                } else {
                    boolean isAskPermission = true;
                    for (String s : permissionList) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            isAskPermission = isAskPermission && !shouldShowRequestPermissionRationale(s);
                        }
                    }
                    String[] permissions = new String[permissionList.size()];
                    if (!permissionList.isEmpty()) {
                        for (int i = 0; i < permissionList.size(); i++) {
                            permissions[i] = permissionList.get(i);
                        }
                    }
                    if (!isAskPermission) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(permissions, requestCode);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(permissions, requestCode);
                        }
                    }
                }
            } else {
                // Below Android M, or with a null or empty list, permissions are granted at
                // install time or none are needed, so the handler runs as granted.
                handler.granted = true;
                runOnUiThread(handler);
            }
        }
    }
}
