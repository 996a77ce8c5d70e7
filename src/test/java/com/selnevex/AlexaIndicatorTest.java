/*
 * Checks that Notifications directives set the IndicatorState context, and that a notification
 * sound plays when a headset connects over HFP only while an indicator persists. Each directive is
 * known to be applied once a VolumeChanged queued behind it arrives. A JS "next" then sends
 * NextCommandIssued, and its context is read.
 */
package com.selnevex;

import static com.selnevex.stub.AlexaVoiceService.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnevex.run.JsSide;
import com.selnevex.stub.Headset;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

public class AlexaIndicatorTest extends AlexaStandIns {
    @Test
    public void indicatorsSetTheContextAndSoundWhenADeviceConnects() throws Exception {
        JsSide js = signedIn();
        LPAVSManager manager = LPAVSManager.getInstance(js.activity);
        ShadowSoundPool sounds = sounds(manager);

        // The SetVolume queued behind this gives the test an event to wait for, showing the
        // indicator directive was handled first.
        avs.queue(directive("Notifications", "SetIndicator", "{\"persistVisualIndicator\":true,\"playAudioIndicator\":true,"
                + "\"asset\":{\"assetId\":\"note\",\"url\":\"" + avs.audio("note-300") + "\"}}"));
        avs.queue(directive("Speaker", "SetVolume", "{\"volume\":50}"));
        js.await(() -> avs.await("Speaker.VolumeChanged", 0, 0), 5000);
        js.call("LPAVSPlayerRN", "next");
        assertEquals("{\"isEnabled\":true,\"isVisualIndicatorPersisted\":true}", contextState("IndicatorState", 0).toString());
        assertFalse("no device yet", sounds.wasResourcePlayed(R.raw.ful_alerts_notification_03));

        Headset.connect(js.activity.getApplication());
        // With a headset connected, setting the HFP protocol plays the sound while the indicator
        // is persisted.
        manager.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        assertTrue(sounds.wasResourcePlayed(R.raw.ful_alerts_notification_03));
        sounds.clearPlayed();
        // Setting HFP again plays the sound again, so it is not played only once per indicator.
        manager.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        assertTrue("again", sounds.wasResourcePlayed(R.raw.ful_alerts_notification_03));

        avs.queue(directive("Notifications", "ClearIndicator", "{}"));
        avs.queue(directive("Speaker", "SetVolume", "{\"volume\":60}"));
        // This second VolumeChanged, index 1, marks that ClearIndicator has been handled.
        js.await(() -> avs.await("Speaker.VolumeChanged", 1, 0), 5000);
        js.call("LPAVSPlayerRN", "next");
        assertEquals("{\"isEnabled\":false,\"isVisualIndicatorPersisted\":false}", contextState("IndicatorState", 1).toString());
        // The record is cleared first, so only a sound from the next call could count.
        sounds.clearPlayed();
        manager.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        assertFalse(sounds.wasResourcePlayed(R.raw.ful_alerts_notification_03));
    }
}
