package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.run.JsSide;
import com.selnevex.stub.SppSpeaker;

import org.junit.Test;

public class SppLinkTest extends AlexaStandIns {
    /**
     * Job 2: the headset connects and the app opens RFCOMM to it; the speaker answers the
     * handshake with its device information and the link is ready. Then job 3 over SPP: the talk
     * key, the app's answer, every audio packet acknowledged, the speech recognized and answered.
     */
    @Test
    public void speakerLinksOverRfcommAndStreamsAcknowledgedSpeech() throws Exception {
        JsSide js = signedIn();
        SppSpeaker speaker = new SppSpeaker(js.activity.getApplication());
        js.call("LPAVSManagerRN", "setProtocolType", "spp");
        speaker.connectHeadset();

        assertTrue(js.awaitValue(BleLinkTest.STATE, 0, 1, 15000));
        WritableNativeMap info = (WritableNativeMap) js.call("LPAVSBTManagerRN", "getDeviceInformation")[2];
        assertEquals("Selnevex Speaker", info.getString("DeviceName"));
        assertEquals("selnevex-sp1", info.getString("Project"));
        assertEquals(0, js.call("LPAVSBTManagerRN", "getState")[1]);
        assertEquals(1, speaker.count(0x06, 0x80, 0x00, 0x00));

        BleVoiceTest.talk(js, speaker, 0, BleVoiceTest.pcm(speaker.codec(), 40));
        assertEquals(1, speaker.count(0x00, 0x80, 0x07, 0x00, 0x04, 0x80, 0x00, 0x00, 0x01, 0x00, 0x01));
        assertTrue(speaker.count(0x0a, 0x80, 0x08, 0x00) >= (speaker.codec().length + 99) / 100);
        assertTrue(speaker.count(0x05, 0x80, 0x01, 0x00, 0x01) > 0);
    }
}
