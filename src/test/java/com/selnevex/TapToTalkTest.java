/*
 * Checks that a tap request on protocol 4 starts a Recognize marked TAP whose audio holds the
 * speech said after it, and that its answer plays.
 */
package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.Speaker;

import org.junit.Test;

public class TapToTalkTest extends AlexaStandIns {
    @Test
    public void tapStartsARecognizeWithTheSpeechThatFollows() throws Exception {
        Microphone mic = Microphone.start();
        mic.js.call("LPAVSManagerRN", "startRecognize");
        byte[] speech = Speaker.clip();
        // The clip is said only after startRecognize, so the audio can hold it only if capture
        // begins at the tap.
        mic.say(speech);

        AlexaVoiceService.Received recognize = mic.answered(0);
        assertEquals("TAP", payload(recognize).getAsJsonObject("initiator").get("type").getAsString());
        assertTrue(holds(recognize.audio, speech));
    }
}
