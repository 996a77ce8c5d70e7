package com.selnevex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.selnevex.run.JsSide;
import com.selnevex.stub.BleSpeaker;
import com.selnevex.stub.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BleVoiceTest {
    private static final String STATE = "LPVSBTManagerStateChangeNotify";

    /**
     * Job 3, the speaker's side: its talk key, the app's answer, the speech streamed in packets
     * that split codec frames (Opus from an Opus speaker, then SBC from an SBC speaker), and the
     * reassembled frames' audio in the app's voice request.
     */
    @Test
    public void talkKeyStreamsSpeechThatTheRequestCarries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VoiceCapture avs = new VoiceCapture(app);
        JsSide js = JsSide.start();
        VoiceCapture.online(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BleSpeaker opus = new BleSpeaker(app, false);
        js.call("LPAVSManagerRN", "setProtocolType", "ble");
        opus.advertise();
        opus.connectHeadset();
        assertTrue(js.awaitValue(STATE, 0, 1, 15000));

        byte[] codec = opus.codec();
        talk(js, opus, avs, VoiceCapture.pcm(codec, 40));
        int packets = (codec.length + 99) / 100;
        assertTrue(js.awaitValue("LPAVSMessageNoteNotify", "BLE TransPort speed is " + (codec.length + 3 * packets) + " bytes", 1, 0));

        opus.drop();
        assertTrue(js.awaitValue(STATE, 1, 1, 5000));
        BleSpeaker sbc = new BleSpeaker(app, true);
        sbc.advertise();
        assertTrue(js.awaitValue(STATE, 0, 2, 15000));
        talk(js, sbc, avs, VoiceCapture.pcm(sbc.codec(), 64));
    }

    /** The talk key, the app's answer, the speech, then the 8 s capture limit ends the request. */
    private static void talk(JsSide js, Speaker speaker, VoiceCapture avs, byte[] pcm) {
        speaker.pressTalk();
        for (int i = 0; i < 300 && speaker.count(0x00, 0x80, 0x06, 0x00, 0x04, 0x80) == 0; i++) {
            js.idle(10);
        }
        for (int i = 0; i < 500 && speaker.clipsStreamed == 0; i++) {
            js.idle(10);
        }
        js.idle(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNotNull(avs.await(js, pcm, 10000));
        assertTrue(speaker.count(0x05, 0x80, 0x00, 0x00) > 0);
    }
}
