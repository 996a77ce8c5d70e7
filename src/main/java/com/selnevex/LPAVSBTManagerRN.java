/*
 * Bridges a Bluetooth device manager to React Native JavaScript as a native module. State-change
 * broadcasts are re-emitted as "LPVSBTManagerStateChangeNotify" events with an integer state. Scan
 * and connection callbacks become "LPAVSMessageNoteNotify" events carrying a type and message map.
 * On the connected state, device information is fetched and cached before the event goes out, and
 * getDeviceInformation later reads that cache. Broadcasts are received and getState reports live
 * state only after registeBTManagerListener has run.
 */
package com.selnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager.LpBleState;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrcallback.DeviceInfoCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.selnevex.feedback.FeedBackRNManager;

import java.util.HashMap;
import java.util.Map;

public class LPAVSBTManagerRN extends ReactContextBaseJavaModule implements LifecycleEventListener{
    /**
     * Set to the most recently constructed module, so getInstance returns null until the
     * constructor has run once.
     */
    private static LPAVSBTManagerRN mInstance;
    /**
     * Stays null until a connected broadcast's device-info callback fires, and is replaced on each
     * later connect.
     */
    private DeviceInformation mDeviceInformation;
    private final LPAVSManager lpavsManager;

    private final LPAVSPlayer mZentaLiaAVSPlayer;
    private ReactApplicationContext mReactContext;
    /**
     * Stays null until registeBTManagerListener runs, which is why getState and onHostResume check
     * it first.
     */
    private LPAVSBTManager lpavsbtManager;
    public LPAVSBTManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering here lets onHostResume re-send the current state whenever the app returns to
        // the foreground.
        reactContext.addLifecycleEventListener(this);
        mReactContext = reactContext;
        lpavsManager = LPAVSManager.getInstance(mReactContext);
        mZentaLiaAVSPlayer = lpavsManager.getPlayer();
        mInstance = this;
    }
    @Override
    public String getName() {
        return "LPAVSBTManagerRN";
    }

    public static LPAVSBTManagerRN getInstance() {
        return mInstance;
    }

    /**
     * Outside code must call this, because neither the receiver nor the device listener is hooked
     * up in the constructor.
     */
    public void registeBTManagerListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentalia.LPVSBTManagerStateChangeNotify");
        // Maximum priority places this receiver first in line when the broadcast is sent as an
        // ordered broadcast.
        filter.setPriority(Integer.MAX_VALUE);
        mReactContext.registerReceiver(new StateChangeReceiver(),filter);
        lpavsbtManager = lpavsManager.getBtManager();
        lpavsbtManager.registerListener(mDeviceListener);
    }

    /**
     * Scan callbacks map to "normal" notes, and a device that is neither connected nor connecting
     * is reported as a "warning" Connect Error. A null device produces no event.
     */
    private DeviceListener mDeviceListener = new DeviceListener(){
        public void onStartScan() {
            Log.i("bleState","[BLE] StartScan");
            WritableNativeMap params = new WritableNativeMap();
            params.putString("type","normal");
            params.putString("message","[BLE] StartScan");
            LPAVSBTManagerRN.this.sendMessageNoteNotify(params);
        }

        public void onStopScan() {
            Log.i("bleState","[BLE] StopScan");
            WritableNativeMap params = new WritableNativeMap();
            params.putString("type", "normal");
            params.putString("message", "[BLE] StopScan");
            LPAVSBTManagerRN.this.sendMessageNoteNotify(params);
        }

        public void onStateChanged(BaseDevice device) {
            if(null != device) {
                if(device.isConnected()) {
                    WritableNativeMap params = new WritableNativeMap();
                    params.putString("type", "normal");
                    params.putString("message", "[BLE] Connected");
                    LPAVSBTManagerRN.this.sendMessageNoteNotify(params);
                } else if(device.isConnecting()) {
                    WritableNativeMap params = new WritableNativeMap();
                    params.putString("type","normal");
                    params.putString("message","[BLE] Connecting");
                    LPAVSBTManagerRN.this.sendMessageNoteNotify(params);
                } else {
                    WritableNativeMap params = new WritableNativeMap();
                    params.putString("type","warning");
                    params.putString("message","[BLE] Connect Error");
                    LPAVSBTManagerRN.this.sendMessageNoteNotify(params);
                }
            }
        }
    };

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<String, Object>();
        Map<String, Integer> lp_ble_state = new HashMap<String, Integer>();
        lp_ble_state.put("lp_ble_state_connected",0);
        lp_ble_state.put("lp_ble_state_not_connected",1);
        lp_ble_state.put("lp_ble_state_connecting",2);
        lp_ble_state.put("lp_ble_state_invalid",3);
        lp_ble_state.put("lp_ble_state_nobt",4);
        lp_ble_state.put("lp_ble_state_bt_unpower",5);
        lp_ble_state.put("lp_ble_state_connect_timeout",6);
        constants.put("lp_ble_state", lp_ble_state);
        return constants;
    }

    @ReactMethod
    @UiThread
    public void getDeviceInformation(Callback callback){
        WritableNativeMap params = new WritableNativeMap();
        if(null == mDeviceInformation) {
            params.putString("DeviceName", "Unknow");
            params.putString("MainVersion", "Unknow");
            params.putString("SubVersion", "Unknow");
            params.putString("Project", "Unknow");

        } else {

            params.putString("DeviceName",TextUtils.isEmpty(mDeviceInformation.getDeviceName())? "" : mDeviceInformation.getDeviceName());
            params.putString("MainVersion",TextUtils.isEmpty(mDeviceInformation.getMainVersion())? "" : mDeviceInformation.getMainVersion());
            params.putString("SubVersion",TextUtils.isEmpty(mDeviceInformation.getSubVersion())? "" : mDeviceInformation.getSubVersion());
            params.putString("Project",TextUtils.isEmpty(mDeviceInformation.getProject())? "" : mDeviceInformation.getProject());
        }
        if (mDeviceInformation != null) {
            System.out.println("debug ..... "+mDeviceInformation.toString());
        }
        // The callback receives null first and the map second.
        callback.invoke(null,params);
    }

    @ReactMethod
    public void getState(Callback successBlock){
        if(lpavsbtManager != null) {
            Log.i("getLpBleState",lpavsbtManager.getState()+"");
            successBlock.invoke(lpavsbtManager.getState());
        } else {
            // With no manager yet, not connected is reported.
            successBlock.invoke(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
        }
    }
    class StateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.zentalia.LPVSBTManagerStateChangeNotify".equals(intent.getAction())) {
                // A default of -1 marks an intent without the state extra, and such intents are
                // ignored.
                int state = intent.getIntExtra("com.zentalia.lpvr.blelib.manager.BT_STATE",-1);
                if(state != -1) {
                    Log.i("RN_APP_TAG","received BLE state ==== "+state);
                    // Connected: fetch device information before notifying
                    if(state == LpBleState.LP_BLE_STATE_CONNECTED && lpavsbtManager != null) {
                        // The connected event is held back until device info arrives, so
                        // JavaScript can read fresh information when it sees connected. If the
                        // callback never fires, no connected event is sent.
                        lpavsbtManager.getDeviceInformation(new DeviceInfoCallback() {
                            @Override
                            public void onDeviceInfoReceived(DeviceInformation deviceInformation) {
                                mDeviceInformation = deviceInformation;
                                sendEvent("LPVSBTManagerStateChangeNotify", state);
                            }
                        });
                    } else {
                        // A connect timeout also sends a feedback report when a feedback manager
                        // exists, and the state event is still emitted afterward.
                        if (state == LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT) {
                            if (FeedBackRNManager.getInstance() != null){
                                FeedBackRNManager.getInstance().sendFeedback("ble连接超时...", "user@example.com", "ble连接超时");
                            }
                        }
                        sendEvent("LPVSBTManagerStateChangeNotify", state);
                    }
                }
            }
        }
    }

    /**
     * Events are dropped silently when the React context is missing or has no active catalyst
     * instance.
     */
    private void sendEvent(String eventName,int state) {
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance())
        {
            Log.i("RN_APP_TAG","send BLE state ==== "+state);
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName,state);
        }
    }
    /**
     * Follows the same guard as sendEvent, under a fixed event name, with the map passed as the
     * payload.
     */
    private void sendMessageNoteNotify(WritableNativeMap params) {
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance())
        {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSMessageNoteNotify",params);
        }
    }
    @Override
    public void onHostResume() {
        if(lpavsbtManager != null ) {
            sendEvent("LPVSBTManagerStateChangeNotify",lpavsbtManager.getState());
        }

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }
}
