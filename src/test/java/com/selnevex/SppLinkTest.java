package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.run.JsSide;
import com.selnevex.stub.SppSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SppLinkTest {
    /**
     * Job 2: the headset connects and the app opens RFCOMM to it; the speaker answers the
     * handshake with its device information and the link is ready. Then job 3 over SPP: the talk
     * key, the app's answer, every audio packet acknowledged, the speech in the voice request.
     */
    @Test
    public void speakerLinksOverRfcommAndStreamsAcknowledgedSpeech() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VoiceCapture avs = new VoiceCapture(app);
        JsSide js = JsSide.start();
        VoiceCapture.online(app);
        SppSpeaker speaker = new SppSpeaker(app);
        js.call("LPAVSManagerRN", "setProtocolType", "spp");
        speaker.connectHeadset();

        assertTrue(js.awaitValue("LPVSBTManagerStateChangeNotify", 0, 1, 15000));
        WritableNativeMap info = (WritableNativeMap) js.call("LPAVSBTManagerRN", "getDeviceInformation")[2];
        assertEquals("Selnevex Speaker", info.getString("DeviceName"));
        assertEquals("selnevex-sp1", info.getString("Project"));
        assertEquals(0, js.call("LPAVSBTManagerRN", "getState")[1]);
        assertEquals(1, speaker.count(0x06, 0x80, 0x00, 0x00));

        speaker.pressTalk();
        for (int i = 0; i < 500 && speaker.clipsStreamed == 0; i++) {
            js.idle(10);
        }
        js.idle(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, speaker.count(0x00, 0x80, 0x07, 0x00, 0x04, 0x80, 0x00, 0x00, 0x01, 0x00, 0x01));
        byte[] codec = speaker.codec();
        assertEquals((codec.length + 99) / 100, speaker.count(0x0a, 0x80, 0x08, 0x00));
        assertNotNull(avs.await(js, VoiceCapture.pcm(codec, 40), 10000));
        assertTrue(speaker.count(0x05, 0x80, 0x01, 0x00, 0x01) > 0);
    }
}
