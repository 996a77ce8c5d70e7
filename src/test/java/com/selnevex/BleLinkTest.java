package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;

import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.run.JsSide;
import com.selnevex.stub.BleSpeaker;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.Test;

import java.time.Duration;

public class BleLinkTest extends AlexaStandIns {
    static final String STATE = "LPVSBTManagerStateChangeNotify";
    private static final String NOTE = "LPAVSMessageNoteNotify";

    /**
     * The phone lets the app scan (location allowed, GPS on), the app takes BLE (through JS, or
     * protocol 1, HFP over BLE) and the headset of an Opus speaker connects: the app finds the
     * speaker, links and answers its handshake.
     */
    static BleSpeaker link(JsSide js, boolean hfp) throws Exception {
        Application app = js.activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BleSpeaker speaker = new BleSpeaker(app, false);
        speaker.hfp = hfp;
        if (hfp) {
            LPAVSManager.getInstance(app).setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE);
        } else {
            js.call("LPAVSManagerRN", "setProtocolType", "ble");
        }
        speaker.advertise();
        speaker.connectHeadset();
        assertNotNull(js.await(() -> speaker.count(0x06, 0x80, 0x00, 0x00) > 0 ? speaker : null, 15000));
        return speaker;
    }

    /**
     * Job 1 and 4 on one link: the headset connects, the BLE speaker is found by its advertisement,
     * answers the handshake and sends its device information in several notifications (a frame of
     * more than 128 bytes); then its keys, a drop while music plays, a wrong customer id, a refused
     * handshake and a scan that finds nothing.
     */
    @Test
    public void speakerLinksSendsKeysAndIsRefusedOrMissed() throws Exception {
        JsSide js = signedIn();
        Application app = js.activity.getApplication();
        BleSpeaker speaker = link(js, false);

        assertTrue(js.awaitValue(STATE, 0, 1, 5000));
        WritableNativeMap info = (WritableNativeMap) js.call("LPAVSBTManagerRN", "getDeviceInformation")[2];
        assertEquals("Selnevex Speaker", info.getString("DeviceName"));
        assertEquals("V1.2", info.getString("MainVersion"));
        assertEquals("7", info.getString("SubVersion"));
        assertEquals("selnevex-sp1", info.getString("Project"));
        assertEquals(0, js.call("LPAVSBTManagerRN", "getState")[1]);
        assertTrue(js.awaitValue(NOTE, "[BLE] StartScan", 1, 0));
        assertTrue(js.awaitValue(NOTE, "[BLE] StopScan", 1, 0));
        assertTrue(js.awaitValue(NOTE, "[BLE] Connected", 1, 0));
        // handshake, its acknowledgement, then speech, account, alert, player and network states
        assertEquals(1, speaker.count(0x08, 0x80, 0x0e, 0x00, 'd', 'e', 'v', 'i', 'c', 'e'));
        assertEquals(1, speaker.count(0x06, 0x80, 0x00, 0x00));
        for (int command : new int[]{0x07, 0x15, 0x12, 0x14, 0x17}) {
            assertNotNull(js.await(() -> speaker.count(command, 0x80, 0x01, 0x00) > 0 ? speaker : null, 5000));
        }

        // Job 4: the speaker's volume knob sets the music stream, the phone's volume goes to the speaker
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        speaker.turnVolume(9);
        for (int i = 0; i < 200 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 9 * max / 15; i++) {
            js.idle(10);
        }
        assertEquals(9 * max / 15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        for (int i = 0; i < 200 && speaker.count(0x0c, 0x80, 0x01, 0x00, max / 3 * 15 / max) == 0; i++) {
            js.idle(10);
        }
        assertEquals(1, speaker.count(0x0c, 0x80, 0x01, 0x00, max / 3 * 15 / max));

        // Job 4: the alarm-stop key stops a sounding alert, and the speaker hears the alert state
        AlexaAlertsTest.setAlert("wake", "ALARM", -1000);
        assertNotNull(js.await(() -> avs.await("Alerts.AlertStarted", 0, 0), 5000));
        speaker.pressAlarmStop();
        assertEquals("wake", token(js.await(() -> avs.await("Alerts.AlertStopped", 0, 0), 5000)));
        assertEquals(1, speaker.count(0x12, 0x80, 0x01, 0x00, 0x01));

        // A drop while music plays: not connected, playback stops, and the app scans again; a
        // speaker of another customer is refused
        String player = "LPVSPlayerStateChangeNotify";
        int states = js.count(player);
        avs.queue(AlexaMusicTest.play("song", avs.audio("song-9000"), "REPLACE_ALL", 0));
        assertEquals(1, js.await(player, states, 10000)[1]);
        states = js.count(player);
        speaker.drop();
        assertEquals(0, js.await(player, states, 5000)[1]);
        assertEquals(1, js.call("LPAVSBTManagerRN", "getState")[1]);
        speaker.customerId = 0x4321;
        speaker.advertise();
        assertTrue(js.awaitValue(STATE, 3, 1, 5000));
        assertEquals(1, speaker.count(0x08, 0x80));

        // The right customer, but the speaker refuses the app's handshake
        speaker.customerId = 4660;
        speaker.handshakeStatus = 1;
        speaker.advertise();
        speaker.connectHeadset();
        assertTrue(js.awaitValue(STATE, 3, 2, 15000));
        assertEquals(2, speaker.count(0x08, 0x80));
        assertEquals(1, speaker.count(0x06, 0x80, 0x00, 0x00));

        // Nothing answers the scan within 60 s
        speaker.connectHeadset();
        assertTrue(js.awaitValue(NOTE, "[BLE] StartScan", 4, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(js.awaitValue(STATE, 6, 1, 1000));
    }
}
