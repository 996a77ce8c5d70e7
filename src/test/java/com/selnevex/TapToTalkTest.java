package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnevex.run.HostApplication;
import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.LoginWithAmazon;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class TapToTalkTest {
    private static LoginWithAmazon lwa;
    private static AlexaVoiceService avs;

    @BeforeClass
    public static void standIns() {
        lwa = LoginWithAmazon.start();
        avs = AlexaVoiceService.start(lwa);
        HostApplication.settings.putAll(lwa.settings());
        HostApplication.settings.putAll(avs.settings());
    }

    @Test
    public void tapStartsARecognizeWithTheSpeechThatFollows() throws Exception {
        Microphone mic = Microphone.start(lwa, avs);
        mic.js.call("LPAVSManagerRN", "startRecognize");
        byte[] speech = Microphone.speech();
        mic.say(speech);

        AlexaVoiceService.Received recognize = mic.answered(0);
        assertEquals("TAP", recognize.metadata.getAsJsonObject("event").getAsJsonObject("payload")
                .getAsJsonObject("initiator").get("type").getAsString());
        String audio = new String(recognize.audio, StandardCharsets.ISO_8859_1);
        assertTrue(audio.contains(new String(speech, StandardCharsets.ISO_8859_1)));
    }
}
