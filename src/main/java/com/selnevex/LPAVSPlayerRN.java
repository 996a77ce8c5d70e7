/*
 * Bridges the shared AVS player to JavaScript. Control calls such as play or setVolume go straight
 * to the player, which the constructor fetches once from the LPAVSManager singleton. Each getter
 * answers through a callback with a single value. Player state changes arrive as broadcasts, which
 * an inner receiver registered in the constructor turns into LPVSPlayerStateChangeNotify events on
 * the device event emitter. getConstants gives JS names for the numeric states, and
 * getCurrentMusicInfo reads the render info stored on MainApplication.
 */
package com.selnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.util.HashMap;
import java.util.Map;

public class LPAVSPlayerRN extends ReactContextBaseJavaModule {
    private final ReactApplicationContext mReactContext;

    /**
     * Broadcast action the receiver listens for; the state itself travels as an int extra on the
     * intent.
     */
    private static final String PLAYER_STATE_CHANGE_RECEIVER_ACTION = "com.zentalia.LPVSPlayerStateChangeNotify";
    private final LPAVSManager lpavsManager;
    private final LPAVSPlayer zentaLiaAVSPlayer;

    class PlayerStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PLAYER_STATE_CHANGE_RECEIVER_ACTION.equals(intent.getAction())) {
                // -1 is the fallback when the extra is absent, so such broadcasts are dropped
                // rather than forwarded as a state.
                final int playerState = intent.getIntExtra("com.zentalia.lpvr.avslib.PLAYER_STATE", -1);
                if (playerState != -1)
                    sendEvent("LPVSPlayerStateChangeNotify", playerState);
            }
        }
    }

    public LPAVSPlayerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PLAYER_STATE_CHANGE_RECEIVER_ACTION);
        // Maximum priority places this receiver first when the action is sent as an ordered
        // broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        reactContext.registerReceiver(new PlayerStateReceiver(), intentFilter);
        lpavsManager = LPAVSManager.getInstance(reactContext);
        zentaLiaAVSPlayer = lpavsManager.getPlayer();
    }

    @Override
    public String getName() {
        // JS reaches this module as NativeModules.LPAVSPlayerRN, so renaming it breaks the JS
        // side.
        return "LPAVSPlayerRN";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        final Map<String, Object> playerState = new HashMap<>();
        // JS can compare the ints from LPVSPlayerStateChangeNotify events against these names; for
        // example, 1 is lp_player_state_playing.
        playerState.put("lp_player_state_idle", 0);
        playerState.put("lp_player_state_playing", 1);
        playerState.put("lp_player_state_stopped", 2);
        playerState.put("lp_player_state_paused", 3);
        playerState.put("lp_player_state_bufferUnderrun", 4);
        playerState.put("lp_player_state_finished", 5);
        constants.put("lp_player_state", playerState);
        return constants;
    }

    @ReactMethod
    public void pause() {
        zentaLiaAVSPlayer.pause();
    }

    @ReactMethod
    public void play() {
        zentaLiaAVSPlayer.play();
    }

    @ReactMethod
    public void next() {
        zentaLiaAVSPlayer.next();
    }

    @ReactMethod
    public void previous() {
        zentaLiaAVSPlayer.previous();
    }

    @ReactMethod
    public void setVolume(int volume) {
        zentaLiaAVSPlayer.setCurrentVolume(volume);
    }

    @ReactMethod
    public void getIsPlaying(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.isPlaying());
    }

    @ReactMethod
    public void getDuration(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getDuration());
    }

    @ReactMethod
    public void getCurrentTime(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getCurrentTime());
    }

    @ReactMethod
    public void getVolume(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getVolume());
    }

    @ReactMethod
    public void getState(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getState());
    }

    @ReactMethod
    public void getCurrentMusicInfo(Callback callback) {
        // When no render message has been stored yet, the callback is never invoked, so JS waiting
        // on it gets no reply.
        if (MainApplication.instance.getRenderPlayerInfo() != null)
            callback.invoke(MainApplication.instance.getRenderPlayerInfo());
    }

    private void sendEvent(String eventName, int params) {
        // Events are dropped, not queued, when no JS instance is running, such as before the
        // bridge starts or after it is torn down.
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }
}
