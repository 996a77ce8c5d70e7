/*
 * Turns an event name and payload into the JSON text used as the metadata of an AVS event request.
 * Each public method fills a LinkedHashMap payload and hands it to build. build wraps the payload
 * in header and event maps, stamps a fresh random messageId, puts the current context from the
 * ContextPool singleton ahead of the event when asked, and serialises the result with a new Gson.
 * LinkedHashMap keeps insertion order, so keys come out in the order they were put.
 */
package com.zentalia.lpvr.lpvrbean.event;

import com.google.gson.Gson;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Setting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the "metadata" JSON of AVS events: {"context":[...],"event":{"header":{...},"payload":{...}}}.
 * The output is compact Gson JSON, which GenericSendEvent matches as text ("name":"...").
 */
public class LPAVSEvent {

    /**
     * The first argument is the ASR profile (NEAR_FIELD or FAR_FIELD); each Recognize gets a new
     * dialogRequestId. A null initiator is left out.
     */
    public static String getSpeechRecognizerEvent(String profile, Initiator initiator) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("profile", profile);
        // Fixed format, so the audio sent with this event must be 16-bit linear PCM at 16 kHz,
        // mono.
        payload.put("format", "AUDIO_L16_RATE_16000_CHANNELS_1");
        if (initiator != null) {
            payload.put("initiator", initiator);
        }
        // The dialogRequestId made here is not returned to the caller; it exists only inside the
        // returned JSON text.
        return build("SpeechRecognizer", "Recognize", payload, true, UUID.randomUUID().toString());
    }

    public static String getSynchronizeStateEvent() {
        // An empty map serialises as "payload":{}.
        return build("System", "SynchronizeState", new LinkedHashMap<String, Object>(), true, null);
    }

    public static String getUserInactivityReportEvent(long inactiveTimeInSeconds) {
        Map<String, Object> payload = new LinkedHashMap<>();
        // The long is boxed and written as a JSON integer, so 30 gives "inactiveTimeInSeconds":30.
        payload.put("inactiveTimeInSeconds", inactiveTimeInSeconds);
        return build("System", "UserInactivityReport", payload, false, null);
    }

    public static String getVolumeChangedEvent(long volume, boolean muted) {
        return build("Speaker", "VolumeChanged", volumePayload(volume, muted), false, null);
    }

    public static String getMuteEvent(long volume, boolean muted) {
        return build("Speaker", "MuteChanged", volumePayload(volume, muted), false, null);
    }

    public static String getExpectSpeechTimedOutEvent() {
        return build("SpeechRecognizer", "ExpectSpeechTimedOut", new LinkedHashMap<String, Object>(), false, null);
    }

    public static String getSettingsUpdated(List<Setting> settings) {
        Map<String, Object> payload = new LinkedHashMap<>();
        // Each Setting serialises its two fields, giving for example
        // [{"key":"locale","value":"en-US"}].
        payload.put("settings", settings);
        return build("Settings", "SettingsUpdated", payload, false, null);
    }

    public static String getAlertStartedEvent(String token) {
        return build("Alerts", "AlertStarted", tokenPayload(token), false, null);
    }

    public static String getAlertStoppedEvent(String token) {
        return build("Alerts", "AlertStopped", tokenPayload(token), false, null);
    }

    public static String getSpeechStartedEvent(String token) {
        return build("SpeechSynthesizer", "SpeechStarted", tokenPayload(token), false, null);
    }

    public static String getSpeechFinishedEvent(String token) {
        return build("SpeechSynthesizer", "SpeechFinished", tokenPayload(token), false, null);
    }

    /**
     * AudioPlayer.Playback* and ProgressReport* events: {token, offsetInMilliseconds}.
     */
    public static String getAudioPlayerEvent(String name, String token, long offsetInMilliseconds) {
        // tokenPayload returns a new mutable map, so the offset can be added after the token and
        // comes out second.
        Map<String, Object> payload = tokenPayload(token);
        payload.put("offsetInMilliseconds", offsetInMilliseconds);
        return build("AudioPlayer", name, payload, false, null);
    }

    public static String getPlaybackQueueClearedEvent() {
        return build("AudioPlayer", "PlaybackQueueCleared", new LinkedHashMap<String, Object>(), false, null);
    }

    /**
     * PlaybackController.*CommandIssued, a button pressed on the client; AVS needs the context.
     */
    public static String getPlaybackControllerEvent(String name) {
        return build("PlaybackController", name, new LinkedHashMap<String, Object>(), true, null);
    }

    /**
     * Alerts.SetAlertSucceeded/Failed and DeleteAlertSucceeded/Failed: {token}.
     */
    public static String getAlertEvent(String name, String token) {
        return build("Alerts", name, tokenPayload(token), false, null);
    }

    private static Map<String, Object> volumePayload(long volume, boolean muted) {
        Map<String, Object> payload = new LinkedHashMap<>();
        // For volume 50, not muted, this gives {"volume":50,"muted":false}.
        payload.put("volume", volume);
        payload.put("muted", muted);
        return payload;
    }

    private static Map<String, Object> tokenPayload(String token) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("token", token);
        return payload;
    }

    /**
     * withContext adds the client state of ContextPool, which AVS requires on Recognize and
     * SynchronizeState. A null dialogRequestId is left out of the header.
     */
    private static String build(String namespace, String name, Map<String, Object> payload,
                                boolean withContext, String dialogRequestId) {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("namespace", namespace);
        header.put("name", name);
        // A new UUID on each call, so two builds of the same event differ in messageId.
        header.put("messageId", UUID.randomUUID().toString());
        if (dialogRequestId != null) {
            header.put("dialogRequestId", dialogRequestId);
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("header", header);
        event.put("payload", payload);
        Map<String, Object> metadata = new LinkedHashMap<>();
        if (withContext) {
            // The context is read when the text is built, so it reflects the state at that moment,
            // not at the time the request goes out.
            metadata.put("context", ContextPool.getInstance().getLPAVSContexts());
        }
        metadata.put("event", event);
        // Compact output with no spaces, for example
        // {"event":{"header":{"namespace":"System","name":"UserInactivityReport","messageId":"…"},"payload":{"inactiveTimeInSeconds":30}}}.
        return new Gson().toJson(metadata);
    }
}
