package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnevex.run.JsSide;
import com.selnevex.stub.BleSpeaker;
import com.selnevex.stub.Headset;
import com.selnevex.stub.Speaker;

import org.junit.Test;

public class HfpBleTest extends AlexaStandIns {
    /**
     * Job 6, protocol 1: the speaker's link and talk key go over BLE; its talk key is answered over
     * BLE and the voice then comes over SCO from the phone's microphone, not over the data link;
     * switched to BLE, its voice comes over the data link.
     */
    @Test
    public void controlOverBleVoiceOverSco() throws Exception {
        JsSide js = signedIn();
        Headset headset = Headset.connect(js.activity.getApplication());
        BleSpeaker speaker = BleLinkTest.link(js, true);
        headset.say("/question.wav");
        BleVoiceTest.talk(js, speaker, 0, Speaker.clip());
        assertEquals(1, speaker.count(0x00, 0x80, 0x06, 0x00, 0x04, 0x80));
        assertEquals(0, speaker.audioBytes);

        // app and speaker back to plain BLE on the same link: the voice comes over the data link
        js.call("LPAVSManagerRN", "setProtocolType", "ble");
        speaker.hfp = false;
        BleVoiceTest.talk(js, speaker, 1, BleVoiceTest.pcm(speaker.codec(), 40));
        assertTrue(speaker.audioBytes > 0);
    }
}
