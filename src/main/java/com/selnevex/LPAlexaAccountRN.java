/*
 * Exposes the Alexa account held by the LPAVSManager singleton to JavaScript. Login, logout and
 * state queries answer through callbacks, and account state changes are pushed as
 * LPVSAccountStateChangeNotify events. Those events come from two sources: an inner receiver for
 * the account-state broadcast, and the host resume hook, which re-sends the current state whenever
 * the app returns to the foreground. getConstants gives JS names for the auth, logout and state
 * codes that the callbacks and events carry.
 */
package com.selnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;

import java.util.HashMap;
import java.util.Map;

public class LPAlexaAccountRN extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private ReactApplicationContext mReactContext;
    private LPAVSManager lpavsManager;
    private LPAVSPlayer mZentaLiaAVSPlayer;
    private LPAlexaAccount lpAlexaAccount;

    private final static String ACCOUNT_STATE_CHANGE_RECEIVER_ACTION = "com.zentalia.LPVSAccountStateChangeNotify";

    class AccountStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACCOUNT_STATE_CHANGE_RECEIVER_ACTION.equals(intent.getAction())) {
                // -1 marks a broadcast without the state extra, and such broadcasts are ignored.
                final int accountState = intent.getIntExtra("com.zentalia.lpvr.avslib.ACCOUNT_STATE", -1);
                if (accountState != -1)
                    sendEvent(accountState);
            }
        }
    }

    public LPAlexaAccountRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // Registering as a lifecycle listener is what lets onHostResume push the state on each
        // resume.
        reactContext.addLifecycleEventListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACCOUNT_STATE_CHANGE_RECEIVER_ACTION);
        intentFilter.setPriority(Integer.MAX_VALUE);
        reactContext.registerReceiver(new AccountStateReceiver(), intentFilter);
        lpavsManager = LPAVSManager.getInstance(reactContext);
        lpAlexaAccount = lpavsManager.getAccount();
        mZentaLiaAVSPlayer = lpavsManager.getPlayer();
    }

    @Override
    public String getName() {
        return "LPAlexaAccountRN";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        final Map<String, Object> alexaAuthResult = new HashMap<>();
        // These codes match the second argument login hands its callback: 0 for success, 1 for an
        // error, 2 for a user cancel.
        alexaAuthResult.put("lp_alexa_auth_success", 0);
        alexaAuthResult.put("lp_alexa_auth_fail", 1);
        alexaAuthResult.put("lp_alexa_auth_usercancel", 2);

        final Map<String, Object> alexaLogoutResult = new HashMap<>();
        alexaLogoutResult.put("lp_alexa_logout_success", 0);
        alexaLogoutResult.put("lp_alexa_logout_fail", 1);

        final Map<String, Object> alexaAccountState = new HashMap<>();
        // Names for the account state ints JS receives from getState and from the state events.
        alexaAccountState.put("lp_alexa_account_valid", 0);
        alexaAccountState.put("lp_alexa_account_invalid", 1);
        alexaAccountState.put("lp_alexa_account_notlogin", 2);

        constants.put("lp_alexa_auth_result", alexaAuthResult);
        constants.put("lp_alexa_logout_result", alexaLogoutResult);
        constants.put("lp_alexa_account_state", alexaAccountState);
        return constants;
    }

    @ReactMethod
    public void login(final Callback callback) {
        // The result arrives asynchronously through the library callback; a React callback may be
        // invoked only once, and each path here invokes it exactly once.
        lpAlexaAccount.logIn(new AuthorizationCallback() {
            @Override
            public void onCancel() {
                // The first argument is always null, so JS reads the outcome from the second; 2 is
                // lp_alexa_auth_usercancel.
                callback.invoke(null, 2);
            }

            @Override
            public void onSuccess() {
                callback.invoke(null, 0);
            }

            @Override
            public void onError(Exception exception) {
                // The exception is not passed on; JS only sees code 1.
                callback.invoke(null, 1);
            }
        });
    }

    @ReactMethod
    public void logout(Callback callback) {
        lpAlexaAccount.logOut();
        // Success (0) is reported as soon as logOut returns; no outcome from the library is
        // checked.
        callback.invoke(null, 0);
    }

    @ReactMethod
    public void getState(Callback callback) {
        callback.invoke(lpAlexaAccount.getState());
    }

    private void sendEvent(int params) {
        // Drops the event when no active JS instance exists rather than queueing it.
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPVSAccountStateChangeNotify", params);
        }
    }

    @Override
    public void onHostResume() {
        // Lets JS refresh its account view on every return to the foreground, whether or not a
        // broadcast arrived.
        sendEvent(lpAlexaAccount.getState());
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }
}
