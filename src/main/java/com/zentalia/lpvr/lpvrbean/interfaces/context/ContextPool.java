/*
 * Keeps one shared set of context entries for playback, recognizer, indicator, alerts, volume and
 * speech in a lazily created single instance. The constructor builds each entry, sets its header
 * namespace and name, seeds default payload values and appends it to a list. getLPAVSContexts
 * returns that list. The setters change payloads of entries already in it, so anyone holding the
 * list sees the new values without fetching it again.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;

import java.util.ArrayList;
import java.util.List;

public class ContextPool {
    private static ContextPool mInstance;
    /**
     * Speech and volume entries are static fields, unlike the others, but they are still assigned
     * inside the constructor.
     */
    private static  PlayState    mSpeechState;
    private static  VolumeState  mVolumeState;
    /**
     * Entries appear in insertion order: playback, recognizer, indicator, alerts, volume, speech.
     */
    private List<LPAVSContext> mLPAVSContexts=new ArrayList<>();
    private  PlayState mPlaybackState;
    private  RecognizerState mRecognizerState;
    private  IndicatorState mIndicatorState;
    private  AlertsState mAlertsState;
    private ContextPool(){
        mPlaybackState=new PlayState();
        mPlaybackState.getHeader().setNamespace("AudioPlayer");
        mPlaybackState.getHeader().setName("PlaybackState");
        // Playback begins as IDLE and speech begins as FINISHED, so a report sent before any
        // setter runs carries these defaults.
        mPlaybackState.getPayload().setPlayerActivity("IDLE");
        mPlaybackState.getPayload().setToken("");
        mLPAVSContexts.add(mPlaybackState);

        mRecognizerState= new RecognizerState();
        mRecognizerState.getHeader().setNamespace("SpeechRecognizer");
        mRecognizerState.getHeader().setName("RecognizerState");
        mRecognizerState.getPayload().setWakeword("ALEXA");
        mLPAVSContexts.add(mRecognizerState);

        mIndicatorState=new IndicatorState();
        mIndicatorState.getHeader().setNamespace("Notifications");
        mIndicatorState.getHeader().setName("IndicatorState");
        // Indicator, alerts and volume get headers only; their payloads keep the bean defaults
        // (false flags, empty alert lists, volume 0 and unmuted) until the matching setter runs.
        mLPAVSContexts.add(mIndicatorState);

        mAlertsState=new AlertsState();
        mAlertsState.getHeader().setNamespace("Alerts");
        mAlertsState.getHeader().setName("AlertsState");
        mLPAVSContexts.add(mAlertsState);

        mVolumeState=new VolumeState();
        mVolumeState.getHeader().setNamespace("Speaker");
        mVolumeState.getHeader().setName("VolumeState");
        mLPAVSContexts.add(mVolumeState);

        mSpeechState=new PlayState();
        mSpeechState.getHeader().setNamespace("SpeechSynthesizer");
        mSpeechState.getHeader().setName("SpeechState");
        mSpeechState.getPayload().setPlayerActivity("FINISHED");
        mSpeechState.getPayload().setToken("");
        mLPAVSContexts.add(mSpeechState);

    }
    /**
     * Builds the pool on the first call and returns that same object on later calls.
     */
    public static ContextPool getInstance() {
        if (mInstance == null) {
            mInstance = new ContextPool();
        }
        return mInstance;
    }

    /**
     * Returns the live list, not a copy; the setters below change objects held in it.
     */
    public List<LPAVSContext> getLPAVSContexts(){
        return mLPAVSContexts;
    }

    public void setIndicatorState(boolean isEnabled,boolean isVisualIndicatorPersisted){
        mIndicatorState.getPayload().setIsEnabled(isEnabled);
        mIndicatorState.getPayload().setIsVisualIndicatorPersisted(isVisualIndicatorPersisted);
    };


    /**
     * Stores the caller's list references as they are; a null argument is kept as null.
     */
    public void setAlertsState(List<AvsSetAlertItem> allAlerts,List<AvsSetAlertItem> activeAlerts){
        mAlertsState.getPayload().setAllAlerts(allAlerts);
        mAlertsState.getPayload().setActiveAlerts(activeAlerts);
    };

    public void setVolumeState(long volume,boolean muted){
        mVolumeState.getPayload().setVolume(volume);
        mVolumeState.getPayload().setMuted(muted);
    };

    public void setSpeechState(String token,long offset,String playerActivity){
        mSpeechState.getPayload().setToken(token);
        mSpeechState.getPayload().setOffsetInMilliseconds(offset);
        mSpeechState.getPayload().setPlayerActivity(playerActivity);
    };

    public void setPlaybackState(String token,long offset,String playerActivity){
        mPlaybackState.getPayload().setToken(token);
        mPlaybackState.getPayload().setOffsetInMilliseconds(offset);
        mPlaybackState.getPayload().setPlayerActivity(playerActivity);
    };

    /**
     * Changes only the offset and leaves the playback token and activity as they were last set.
     */
    public void setPlaybackOffset(long offset){
        mPlaybackState.getPayload().setOffsetInMilliseconds(offset);
    };
    /**
     * Returns the live entry, so edits made through it also change what the context list reports.
     */
    public PlayState getPlaybackState(){
        return mPlaybackState;
    };



}
