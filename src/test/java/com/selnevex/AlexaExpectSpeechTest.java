package com.selnevex;

import static com.selnevex.stub.AlexaVoiceService.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnevex.run.JsSide;
import com.selnevex.stub.Headset;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.Test;

public class AlexaExpectSpeechTest extends AlexaStandIns {
    /**
     * The microphone reopens after the speech; a Recognize that starts in time cancels the
     * timeout, while a microphone that does not open sends ExpectSpeechTimedOut after it.
     */
    @Test
    public void expectSpeechReopensTheMicrophoneOrTimesOut() throws Exception {
        JsSide js = JsSide.start();
        Headset headset = Headset.connect(js.activity.getApplication());
        LPAVSManager.getInstance(js.activity).setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        signIn(js);
        avs.await("System.SynchronizeState", 0, 10000);

        avs.reply(directive("SpeechRecognizer", "ExpectSpeech", "{\"timeoutInMilliseconds\":1500}"));
        headset.say("/question.wav");
        js.call("LPAVSManagerRN", "startRecognize");
        // the next reply goes to the next answer only once this one has gone out
        assertNotNull(js.await(() -> avs.await("SpeechSynthesizer.SpeechStarted", 0, 0), 15000));
        headset.say("/question.wav");
        avs.reply(directive("SpeechRecognizer", "ExpectSpeech", "{\"timeoutInMilliseconds\":1000}"));
        assertNotNull(js.await(() -> avs.await("SpeechRecognizer.Recognize", 1, 0), 15000));
        headset.answersSco = false;
        long spoken = js.await(() -> avs.await("SpeechSynthesizer.SpeechFinished", 1, 0), 15000) != null ? System.currentTimeMillis() : 0;

        assertNotNull(js.await(() -> avs.await("SpeechRecognizer.ExpectSpeechTimedOut", 0, 0), 3000));
        assertTrue(System.currentTimeMillis() - spoken >= 900);
        js.idle(1000);
        assertNull(avs.await("SpeechRecognizer.ExpectSpeechTimedOut", 1, 0));
        assertNull(avs.await("SpeechRecognizer.Recognize", 2, 0));
        assertEquals(0, js.call("LPAVSManagerRN", "getSpeechState")[1]);
    }
}
