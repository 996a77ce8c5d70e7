/*
 * Forwards firmware-upgrade control and progress between JavaScript and the OTA manager that the
 * voice-assistant manager holds. The constructor publishes the instance in a static field.
 * LPAVSManagerRN polls getInstance and then calls registeOTAManagerListener, which fetches the OTA
 * manager and installs this object as its callback. Until that happens, start and stop do nothing
 * and getIsUpgrading reports false. OTA callbacks become device events: an upgrade offer as a map,
 * progress as an integer from 0 to 100, success as true and failure as an error code.
 */
package com.selnevex;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager.LPAVSUpgradingProgressState;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

import java.util.HashMap;
import java.util.Map;

public class LPAVSOTAManagerRN extends ReactContextBaseJavaModule implements LPAVSOTAManagerCallback {
    private final LPAVSManager lpavsManager;
    /**
     * Holds the most recently constructed module; a later construction replaces it.
     */
    private static LPAVSOTAManagerRN mInstance;

    /**
     * Null until registeOTAManagerListener gets a non-null OTA manager.
     */
    private LPAVSOTAManager mLpavsotaManager;

    private final ReactApplicationContext mReactContext;

    public LPAVSOTAManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        lpavsManager = LPAVSManager.getInstance(reactContext);
        mInstance = this;
    }

    @Override
    public String getName() {
        return "LPAVSOTAManagerRN";
    }

    public static LPAVSOTAManagerRN getInstance() {
        return mInstance;
    }

    public void registeOTAManagerListener() {
        // Each call overwrites the field, so a repeated call reads the manager again; if it
        // returns null, no callback is set and the OTA methods stay no-ops.
        mLpavsotaManager = lpavsManager.getLpavsotaManager();
        if (mLpavsotaManager != null) {
            mLpavsotaManager.setLPAVSOTAManagerCallback(this);
        }
    }

    @Override
    public Map<String, Object> getConstants() {

        // JavaScript reads these as module constants: error codes 0 to 4 and progress states 0 to
        // 2, each table nested under its own key.
        Map<String, Object> constants = new HashMap<>();

        Map<String, Object> lp_avs_upgrading_error_state = new HashMap<>();
        lp_avs_upgrading_error_state.put("lp_avs_upgrading_error_connect_ble_timeout", 0);
        lp_avs_upgrading_error_state.put("lp_avs_upgrading_error_download_timeout", 1);
        lp_avs_upgrading_error_state.put("lp_avs_upgrading_error_upgrade", 2);
        lp_avs_upgrading_error_state.put("lp_avs_upgrading_error_reboot_timeout", 3);
        lp_avs_upgrading_error_state.put("lp_avs_upgrading_error_ble_disconnected", 4);

        Map<String, Object> lp_avs_upgrading_progress_state = new HashMap<>();
        lp_avs_upgrading_progress_state.put("lp_avs_upgrading_progress_downing", 0);
        lp_avs_upgrading_progress_state.put("lp_avs_upgrading_progress_upgrading", 1);
        lp_avs_upgrading_progress_state.put("lp_avs_upgrading_progress_rebooting", 2);

        constants.put("lp_avs_upgrading_error_state", lp_avs_upgrading_error_state);
        constants.put("lp_avs_upgrading_progress_state", lp_avs_upgrading_progress_state);

        return constants;
    }



    /**
     * 开启OTA升级
     */
    @ReactMethod
    public void start() {
        // Does nothing until registeOTAManagerListener has found a manager.
        if (mLpavsotaManager != null) {
            mLpavsotaManager.start();
        }
    }

    /**
     * 停止OTA升级
     */
    @ReactMethod
    public void stop() {
        if (mLpavsotaManager != null) {
            mLpavsotaManager.stop();
        }
    }


    @ReactMethod
    public void getIsUpgrading(final Callback callback) {
        if (mLpavsotaManager != null) {
            // The callback is invoked once on either branch, with false when no OTA manager is
            // hooked.
            callback.invoke(mLpavsotaManager.isUpgrading());
        }else{
            callback.invoke(false);
        }
    }

    @Override
    public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaNotifyEntity) {
        // A null entity sends no event at all.
        if (otaNotifyEntity != null) {
            WritableNativeMap writableMap = new WritableNativeMap();
            writableMap.putString("type", otaNotifyEntity.getType());
            writableMap.putString("mainVersion", otaNotifyEntity.getMainVersion());
            writableMap.putString("subVersion", otaNotifyEntity.getSubVersion());
            writableMap.putString("newMainVersion", otaNotifyEntity.getNewMainVersion());
            writableMap.putString("newSubVersion", otaNotifyEntity.getNewSubVersion());
            writableMap.putBoolean("reboot", otaNotifyEntity.isReboot());
            writableMap.putString("firmwareUrl", otaNotifyEntity.getFirmwareUrl());

            // The releaseNote map is always attached, and it stays empty when the entity has no
            // release note.
            WritableNativeMap releaseNote = new WritableNativeMap();
            OtaEntity.ReleaseNoteBean releaseNoteBean = otaNotifyEntity.getReleaseNote();
            if (releaseNoteBean != null) {
                releaseNote.putString("zh-Hans", releaseNoteBean.getZhHans());
                releaseNote.putString("en", releaseNoteBean.getEn());
            }
            writableMap.putMap("releaseNote", releaseNote);

            sendEvent("LPAVSOTAManagerCanUpgradeNotify", writableMap);
        }
    }

    @Override
    public void lpavsOTAUpgrading(int progressState, float progress) {
        // Downloading maps to 0-20 %, upgrading to 20-100 %
        int progressInt = 0;
        // Example: downloading at 0.5 sends 10, upgrading at 0.5 sends 60, and upgrading at 0.999
        // sends 99 because the cast truncates. Any other state, rebooting included, sends 0.
        switch (progressState) {
            case LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING:
                progressInt = (int) (progress * 20);
                break;
            case LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING:
                progressInt = 20 + (int) (progress * 80);
                break;
            default:
                break;
        }
        // The event is sent for every state, so JavaScript receives the 0 that states other than
        // downloading and upgrading produce.
        sendEvent("LPAVSOTAUpdatingProgressNotify", progressInt);
    }

    @Override
    public void lpavsOTAUpgradeSuccess() {
        // Success carries only the value true.
        sendEvent("LPAVSOTAUpdateSuccessNotify", true);
    }

    @Override
    public void lpavsOTAUpgradeFailedError(int error) {
        // The error int is forwarded unchanged.
        sendEvent("LPAVSOTAUpdateFailedErrorNotify", error);
    }


    private void sendEvent(String key, int value) {
        // Events are dropped, not queued, while the context has no active bridge instance; the
        // boolean and map variants below use the same guard.
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(key, value);
        }
    }

    private void sendEvent(String key, boolean value) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(key, value);
        }
    }

    private void sendEvent(String key, WritableNativeMap value) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(key, value);
        }
    }
}
