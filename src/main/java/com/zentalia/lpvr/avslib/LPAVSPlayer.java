package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;

/**
 * Plays Alexa's speech, audio streams and alerts. It is built inside LPAVSManager's constructor,
 * so it keeps the manager it is given and never calls LPAVSManager.getInstance. Player states are
 * 0 idle, 1 playing, 2 stopped, 3 paused, 4 buffer underrun, 5 finished. Speech, playback and
 * alerts are not played yet: items are accepted and the player stays idle.
 */
public class LPAVSPlayer {
    private Context context;
    private LPAVSManager manager;
    private AudioManager audioManager;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int state;

    public LPAVSPlayer(Context context, LPAVSManager manager) {
        this.context = context.getApplicationContext();
        this.manager = manager;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void enqueueSpeak(AvsSpeakItem item) {
    }

    public void playNextSpeak() {
    }

    public void showNextIndicator() {
    }

    public void muteSpeak() {
    }

    /**
     * Removes a pending message from the player's handler; 567 is the ExpectSpeech timeout.
     */
    public void cancelMessage(int what) {
        handler.removeMessages(what);
    }

    /**
     * May receive null for a directive the parser does not know.
     */
    public void handleItem(AvsItem item) {
    }

    public boolean isAlertActive() {
        return false;
    }

    public void stopAlert() {
    }

    public int getAlertState() {
        return 0;
    }

    public int getSpeechState() {
        return 0;
    }

    public long getMediaCurrentPosition() {
        return 0;
    }

    public boolean isPlaying() {
        return state == 1;
    }

    public void play() {
    }

    public void pause() {
    }

    public void next() {
    }

    public void previous() {
    }

    public void resetAll() {
    }

    public void reset() {
    }

    public void setAuthorized(boolean authorized) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void startAudioRequest() {
    }

    public void sendAudioComplete() {
    }

    public void setCurrentVolume(int volume) {
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    /**
     * The music stream's volume step; int, as the React Native bridge takes no long.
     */
    public int getVolume() {
        return audioManager == null ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getState() {
        return state;
    }

    public int getDuration() {
        return 0;
    }

    public int getCurrentTime() {
        return 0;
    }
}
