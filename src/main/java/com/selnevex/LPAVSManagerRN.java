/*
 * Bridges a voice-assistant manager to React Native JavaScript. The constructor registers two
 * listeners, whose callbacks turn incoming messages, recording levels, speech-state changes and
 * debug timing into device events sent through the sendEvent overloads. Display messages go
 * through updateUI, which flattens each known template into a map with a type and a payload;
 * player-info messages are stored on the application object instead, so playbackStoped can emit
 * them again. setProtocolType hooks the BT and OTA bridge modules and asks the active activity for
 * permissions, polling on a main-looper Handler until each exists. The same Handler also closes
 * the one-second windows that measure incoming BLE data for debug notes.
 */
package com.selnevex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherForecast;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.ListItemsBean;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LPAVSManagerRN extends ReactContextBaseJavaModule {
    private final LPAVSManager lpavsManager;
    private final Gson mGson;
    private final ReactApplicationContext mReactContext;
    private static boolean isBackground = false;
    public LPAVSManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        lpavsManager = LPAVSManager.getInstance(reactContext);
        mGson = new Gson();
        // Field initializers run before this constructor body, so mAVSListener, mAVSDebugListener
        // and mHandler are already built here, even though they are declared further down.
        lpavsManager.registerAVSListener(mAVSListener);
        lpavsManager.setAVSDebugListener(mAVSDebugListener);
    }

    /**
     * Called from zentaLiaAVSMessageCome for every incoming message, and a null message is
     * ignored. The four template types each set a type string and fill the payload, and the result
     * goes out as LPAVSMessageUIUpdate. A message of any other type still emits
     * LPAVSMessageUIUpdate, but with an empty payload and no type key.
     */
    private void updateUI(LPAVSMessage lpavsMessage) {
        if (lpavsMessage == null) {
            return;
        }

        if (lpavsMessage instanceof LPAVSRenderPlayerInfo) {
            // Stored on the application object so that playbackStoped can send it again after
            // playback ends; the event carries what getRenderPlayerInfo returns, not the raw
            // message.
            MainApplication.instance.setRenderMessage(lpavsMessage);
            sendEvent( "LPAVSMessageMusicUIUpdate" ,MainApplication.instance.getRenderPlayerInfo());
            return;
        }

        WritableNativeMap writableMap = new WritableNativeMap();
        WritableNativeMap payload = new WritableNativeMap();

        if (lpavsMessage instanceof LPAVSWeatherTemplate) {
            LPAVSWeatherTemplate lpavsWeatherTemplate = (LPAVSWeatherTemplate) lpavsMessage;
            writableMap.putString("type", "LPAVSWeatherTemplate");

            payload.putString("mainTitle", lpavsWeatherTemplate.getMainTitle());
            payload.putString("subTitle", lpavsWeatherTemplate.getSubTitle());

            payload.putString("currentWeather", lpavsWeatherTemplate.getCurrentWeather());
            payload.putString("currentWeatherDesc", lpavsWeatherTemplate.getCurrentWeatherDesc());
            payload.putString("highTemperature", lpavsWeatherTemplate.getHighTemperature());
            payload.putString("lowTemperature", lpavsWeatherTemplate.getLowTemperature());

            WritableNativeMap currentWeatherIcon = new WritableNativeMap();

            currentWeatherIcon.putString("url", lpavsWeatherTemplate.getCurrentWeatherIcon().getUrl());
            currentWeatherIcon.putInt("width", lpavsWeatherTemplate.getCurrentWeatherIcon().getWidth());
            currentWeatherIcon.putInt("height", lpavsWeatherTemplate.getCurrentWeatherIcon().getHeight());

            payload.putMap("currentWeatherIcon", currentWeatherIcon);

            WritableNativeArray array = new WritableNativeArray();

            // Each forecast becomes one map with date, day, both temperatures and a nested image
            // map of url, width and height, and the maps keep the list order.
            List<LPAVSWeatherForecast> list = lpavsWeatherTemplate.getForecastArray();

            for (int i = 0; i < list.size(); i++) {
                LPAVSWeatherForecast forecast = list.get(i);
                WritableNativeMap item = new WritableNativeMap();
                item.putString("date", forecast.getDate());
                item.putString("day", forecast.getDay());
                item.putString("highTemperature", forecast.getHighTemperature());
                item.putString("lowTemperature", forecast.getLowTemperature());

                WritableNativeMap image = new WritableNativeMap();
                image.putString("url", forecast.getImage().getUrl());
                image.putInt("width", forecast.getImage().getWidth());
                image.putInt("height", forecast.getImage().getHeight());
                item.putMap("image", image);
                array.pushMap(item);
            }
            payload.putArray("forecastArray", array);
        } else if (lpavsMessage instanceof LPAVSListTemplate1) {
            LPAVSListTemplate1 lpavsListTemplate1 = (LPAVSListTemplate1) lpavsMessage;
            writableMap.putString("type", "LPAVSListTemplate1");

            payload.putString("mainTitle", lpavsListTemplate1.getMainTitle());
            payload.putString("subTitle", lpavsListTemplate1.getSubTitle());

            WritableNativeArray writableArray = new WritableNativeArray();
            List<ListItemsBean> list = lpavsListTemplate1.getListItems();
            // Only the two text fields of each item are copied, and the items keep the list order.
            for (ListItemsBean listItemsBean : list) {
                WritableNativeMap item = new WritableNativeMap();
                item.putString("leftTextField", listItemsBean.getLeftTextField());
                item.putString("rightTextField", listItemsBean.getRightTextField());
                writableArray.pushMap(item);
            }
            payload.putArray("listItems", writableArray);
        } else if (lpavsMessage instanceof LPAVSBodyTemplate1) {

            LPAVSBodyTemplate1 lpavsBodyTemplate1 = (LPAVSBodyTemplate1) lpavsMessage;
            writableMap.putString("type", "LPAVSBodyTemplate1");

            payload.putString("mainTitle", lpavsBodyTemplate1.getMainTitle());
            payload.putString("subTitle", lpavsBodyTemplate1.getSubTitle());
            payload.putString("textField", lpavsBodyTemplate1.getTextField());

        } else if (lpavsMessage instanceof LPAVSBodyTemplate2) {

            LPAVSBodyTemplate2 lpavsBodyTemplate2 = (LPAVSBodyTemplate2) lpavsMessage;

            writableMap.putString("type", "LPAVSBodyTemplate2");

            payload.putString("mainTitle", lpavsBodyTemplate2.getMainTitle());
            payload.putString("subTitle", lpavsBodyTemplate2.getSubTitle());
            payload.putString("textField", lpavsBodyTemplate2.getTextField());

            // Built the same way as the weather icon: url as a string, with width and height as
            // ints.
            WritableNativeMap image = new WritableNativeMap();
            image.putString("url", lpavsBodyTemplate2.getImage().getUrl());
            image.putInt("width", lpavsBodyTemplate2.getImage().getWidth());
            image.putInt("height", lpavsBodyTemplate2.getImage().getHeight());

            payload.putMap("image", image);
        }
        writableMap.putMap("payload", payload);
        sendEvent("LPAVSMessageUIUpdate", writableMap);
    }

    @Override
    public Map<String, Object> getConstants() {
        // JavaScript reads these as module constants: speech states 0 to 4 and locale ids 0 to 5,
        // each table nested under its own key.
        Map<String, Object> constants = new HashMap<>();

        Map<String, Object> lp_speech_state = new HashMap<>();
        lp_speech_state.put("lp_speech_state_idle", 0);
        lp_speech_state.put("lp_speech_state_listening", 1);
        lp_speech_state.put("lp_speech_state_processing", 2);
        lp_speech_state.put("lp_speech_state_speaking", 3);
        lp_speech_state.put("lp_speech_state_error", 4);

        Map<String, Object> lp_avs_settings_local = new HashMap<>();
        lp_avs_settings_local.put("lp_avs_settings_en_US", 0);
        lp_avs_settings_local.put("lp_avs_settings_en_CA", 1);
        lp_avs_settings_local.put("lp_avs_settings_en_GB", 2);
        lp_avs_settings_local.put("lp_avs_settings_en_IN", 3);
        lp_avs_settings_local.put("lp_avs_settings_de_DE", 4);
        lp_avs_settings_local.put("lp_avs_settings_ja_JP", 5);

        constants.put("lp_speech_state", lp_speech_state);
        constants.put("lp_avs_settings_local", lp_avs_settings_local);

        return constants;
    }

    @Override
    public String getName() {
        return "LPAVSManagerRN";
    }

    /**
     * Asks for a launch intent for the hard-coded package id; no intent means the package is not
     * installed, so the result is false. With skip true it also starts that activity from the
     * application context, and with false it only checks.
     */
    private boolean hasInstalledAlexa(boolean skip) {

        PackageManager packageManager = mReactContext.getApplicationContext().getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.amazon.dee.app");

        if (launchIntent == null) {
            return false;
        } else {
            if (skip) {
                mReactContext.getApplicationContext().startActivity(launchIntent);
            }
        }
        return true;
    }

    /**
     * "spp" in any letter case selects SPP, and every other string selects BLE. After
     * that it hooks the BT and OTA modules and requests permissions; each of these waits for its
     * target to exist.
     */
    @ReactMethod
    public void setProtocolType(String protocolType) {
        System.out.println("protocolType === " + protocolType);
        if (lpavsManager != null) {
            if (protocolType.toLowerCase().equals("spp")) {
                lpavsManager.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
            } else {
                lpavsManager.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
            }
            registeBTManagerListener();
            registeOTAManagerListener();
            requestPermission();
        }
    }

    /**
     * Reschedules itself every 500 ms on the main looper, with no limit, until MainActivity
     * reports an active instance, and then asks that instance for permissions once.
     */
    private void requestPermission() {
        if (MainActivity.getActiveInstance() == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPermission();
                }
            }, 500);

        } else {
            MainActivity.getActiveInstance().requestAppPermissions();
        }
    }

    /**
     * Polls like requestPermission, waiting until LPAVSBTManagerRN.getInstance returns non-null
     * before hooking that module's listener.
     */
    private void registeBTManagerListener() {
        if (LPAVSBTManagerRN.getInstance() == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registeBTManagerListener();
                }
            }, 500);

        } else {
            LPAVSBTManagerRN.getInstance().registeBTManagerListener();
        }
    }

    /**
     * LPAVSOTAManagerRN sets its static instance in its constructor, so this waits until that
     * module has been constructed and then lets it fetch and hook the OTA manager.
     */
    private void registeOTAManagerListener() {
        if (LPAVSOTAManagerRN.getInstance() == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registeOTAManagerListener();
                }
            }, 500);
        } else {
            LPAVSOTAManagerRN.getInstance().registeOTAManagerListener();
        }
    }

    @ReactMethod
    public void switchDebug() {
        if (lpavsManager != null) {
            // Only switches debug on; no method in this module turns it off again.
            lpavsManager.setSwitchDebug(true);
        }
    }

    @ReactMethod
    public void hasInstalledAlexa(com.facebook.react.bridge.Callback successCallback) {
        // Passing false only checks and never launches anything.
        boolean has = hasInstalledAlexa(false);
        successCallback.invoke(has);
    }

    @ReactMethod
    public void getVersion(com.facebook.react.bridge.Callback successCallback) {
        // Reports this app's own versionName; if the package lookup throws, the callback gets
        // "Unknown" instead, so it is invoked once on either path.
        try {
            PackageManager pm = mReactContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(mReactContext.getPackageName(), 0);
            String version = info.versionName;
            successCallback.invoke(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            successCallback.invoke("Unknown");
        }
    }

    @ReactMethod
    public void changeLocal(int id,com.facebook.react.bridge.Callback successCallback) {
        // The id is passed to updateLPAVSLocal unchanged. The callback gets null and then 0 on
        // success, or null and then -1 on failure, and complete() does nothing, so the callback
        // fires once per outcome.
        lpavsManager.updateLPAVSLocal(id, new AvsSendEventCallback() {
            @Override
            public void success(int i) {
                successCallback.invoke(null,0);
            }

            @Override
            public void failure() {
                successCallback.invoke(null,-1);
            }

            @Override
            public void complete() {
            }
        });
    }

    private void showDownload() {
        Intent intent = new Intent();
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // Opens the store listing for the same package id that hasInstalledAlexa looks up.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app"));
        mReactContext.getApplicationContext().startActivity(intent);
    }

    @ReactMethod
    public void skipAlexaApp() {
        // Checks first and then calls again with true to launch the app; when the app is not
        // installed, the store page opens instead.
        if (hasInstalledAlexa(false)) {
            hasInstalledAlexa(true);
        } else {
            showDownload();
        }
    }

    @ReactMethod
    public void startRecognize() {
        lpavsManager.startRecognize();
    }
    @ReactMethod
    public void getSpeechState(final com.facebook.react.bridge.Callback callback ) {
        // The manager's current state is read synchronously and handed straight to the callback.
        int speechState = lpavsManager.getSpeechState();
        callback.invoke(speechState);
    }
    /**
     * True while no measuring window is open; receivedBleDataLength clears it, and the delayed 333
     * message sets it back.
     */
    private boolean canStart = true;
    /**
     * Set by the debug callbacks start() and StopRecord; StopRecord and playBegin subtract them to
     * report elapsed milliseconds.
     */
    private long mStartTime;
    private long mStopedTime;
    AVSListener mAVSListener = new AVSListener() {

        @Override
        public void lpAvsRecorderModeRecord() {
        }

        @Override
        public void lpAvsRecorderModePlayback() {
        }

        @Override
        public void zentaLiaAVSMessageCome(LPAVSMessage lpavsMessage) {
            updateUI(lpavsMessage);

        }

        @Override
        public void recordMeterLevel(float v) {
            Log.i("volume ===== ", v + "");
            // Converting a NaN float to a string gives "NaN", so such readings are logged but
            // never sent to JavaScript.
            if (!TextUtils.equals("NaN", v + "")) {
                sendEvent( "LPAVSRecordStateNotify" ,v);
            }
        }

        @Override
        public void zentaLiaAVSSpeechStateChange(int i) {
            // The state int is forwarded unchanged.
            sendEvent( "LPAVSRecordSpeechStateNotify" ,i);
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // 333 is the only message handled here; receivedBleDataLength posts it one second
            // after opening a window.
            if (what == 333) {
                String str;
                // Both branches send the same text, tagged time when more than 1500 bytes came in
                // during the window and warning otherwise. Example: three chunks of 500 bytes add
                // up to 1500, which is not above the limit, so the note is a warning.
                if (mCountLen > 1500) {
                    str = "BLE TransPort speed is " + mCountLen + " bytes";
                    WritableNativeMap writableMap = new WritableNativeMap();
                    writableMap.putString("type","time");
                    writableMap.putString("message",str);
                    sendMessageNoteNotify(writableMap);
                } else {

                    str = "BLE TransPort speed is " + mCountLen + " bytes";

                     WritableNativeMap writableMap = new WritableNativeMap();
                    writableMap.putString("type","warning");
                    writableMap.putString("message",str);
                    sendMessageNoteNotify(writableMap);

                }
                // Reopens the gate, so the next received chunk resets the count and starts a new
                // one-second window; idle time between windows is not measured.
                canStart = true;
            }
        }
    };
    /**
     * Byte total for the current window; receivedBleDataLength adds to it and the handler reports
     * it.
     */
    private int mCountLen = 0;
    AVSDebugListener mAVSDebugListener = new AVSDebugListener() {
        @Override
        public void start() {
            // Starts the timing that StopRecord and playBegin measure against.
            mStartTime = System.currentTimeMillis();
            WritableNativeMap writableMap = new WritableNativeMap();
            writableMap.putString("type","time");
            writableMap.putString("message", "Start to send stream to VAD");
            sendMessageNoteNotify(writableMap);
        }

        @Override
        public void upLoaded(long l) {
        }

        // Three notes go out in this order: the elapsed time, "Stop to Record", then the recorded
        // data count. Example: start() at 10000 ms and StopRecord at 10850 ms give "Receive Stop
        // Capture : 850".
        @Override
        public void StopRecord(int recordedBytes) {
            mStopedTime = System.currentTimeMillis();
            String str = "Receive Stop Capture : " + (mStopedTime - mStartTime);
            String messageTemp = "Recorded Data : " + recordedBytes;
            WritableNativeMap timeNote = new WritableNativeMap();
            WritableNativeMap stopNote = new WritableNativeMap();
            WritableNativeMap countNote = new WritableNativeMap();

            timeNote.putString("type","time");
            timeNote.putString("message",str);
            stopNote.putString("type","normal");
            stopNote.putString("message","Stop to Record");
            countNote.putString("type","normal");
            countNote.putString("message",messageTemp);

            sendMessageNoteNotify(timeNote);
            sendMessageNoteNotify(stopNote);
            sendMessageNoteNotify(countNote);

        }

        @Override
        public void recognizeAVS() {
            WritableNativeMap writableMap = new WritableNativeMap();
            writableMap.putString("type","normal");
            writableMap.putString("message","Start AVS Recognize");
            sendMessageNoteNotify(writableMap);
        }

        @Override
        public void playBegin() {
            long timeNow = System.currentTimeMillis();
            // Reports two gaps: time since start() and time since StopRecord. Example: start at
            // 10000 ms, stop at 10850 ms and play at 12000 ms give "Begin play , 2000 , after vad
            // : 1150".
            String str = "Begin play , " + (timeNow - mStartTime) + " , after vad : " + (timeNow - mStopedTime);

            WritableNativeMap writableMap = new WritableNativeMap();
            writableMap.putString("type","time");
            writableMap.putString("message",str);
            sendMessageNoteNotify(writableMap);
        }

        @Override
        public void complete() {
            WritableNativeMap writableMap = new WritableNativeMap();
            writableMap.putString("type","normal");
            writableMap.putString("message","Complete");
            sendMessageNoteNotify(writableMap);
        }

        @Override
        public void decodeData(int i) {
        }

        @Override
        public void playbackStoped() {
            // Sends the player info last stored by updateUI again, if there is any, when playback
            // stops.
            if (MainApplication.instance.getRenderPlayerInfo() != null) {
                sendEvent( "LPAVSMessageMusicUIUpdate" ,MainApplication.instance.getRenderPlayerInfo());
            }
        }

        @Override
        public void receivedBleDataLength(int ArrayPollSize) {

            // Count received bytes over one second, then report the transport speed
            if (canStart) {
                // The reset comes before the addition below, so the chunk that opens a window is
                // counted in that window.
                mCountLen = 0;
                canStart = false;
                mHandler.sendEmptyMessageDelayed(333, 1000);
            }
            mCountLen += ArrayPollSize;
        }
    };

    private void sendMessageNoteNotify(WritableNativeMap map){
        sendEvent("LPAVSMessageNoteNotify",map);
    }

    /**
     * Events are dropped, not queued, while the context has no active bridge instance; this int
     * variant carries the speech state.
     */
    private void sendEvent(String key, int value) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(key, value);
        }
    }

    /**
     * Same guard; this variant carries the template, player-info and debug-note maps.
     */
    private void sendEvent(String key, WritableNativeMap value) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(key, value);
        }
    }
    /**
     * Same guard; this float variant carries the recording meter level.
     */
    private void sendEvent(String key, float value) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(key, value);
        }
    }
}
