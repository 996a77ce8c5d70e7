package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;

import com.selnevex.run.JsSide;
import com.selnevex.stub.BleSpeaker;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.utility.AvsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HfpBleTest {
    /**
     * Job 6, protocol 1: the speaker's link and keys go over BLE; its talk key is answered over BLE
     * and the voice then comes over SCO from the phone's microphone, not over the data link.
     */
    @Test
    public void controlOverBleVoiceOverSco() {
        Application app = RuntimeEnvironment.getApplication();
        JsSide js = JsSide.start();
        // signed in (a stored token) and online, so that the talk key is answered
        AvsUtil.getPreferences(app).edit().putString("access_token_112017", "token").commit();
        VoiceCapture.online(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        BleSpeaker speaker = new BleSpeaker(app, false);
        speaker.hfp = true;
        LPAVSManager.getInstance(app).setProtocolType(1);
        speaker.advertise();
        speaker.connectHeadset();
        for (int i = 0; i < 1000 && speaker.count(0x06, 0x80, 0x00, 0x00) == 0; i++) {
            js.idle(10);
        }
        assertEquals(1, speaker.count(0x06, 0x80, 0x00, 0x00));

        speaker.pressTalk();
        for (int i = 0; i < 300 && !audio.isBluetoothScoOn(); i++) {
            js.idle(10);
        }
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(1, speaker.count(0x00, 0x80, 0x06, 0x00, 0x04, 0x80));
        assertEquals(0, speaker.clipsStreamed);
    }
}
