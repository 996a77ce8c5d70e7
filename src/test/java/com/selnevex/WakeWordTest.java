package com.selnevex;

import static com.selnevex.Microphone.silence;
import static com.selnevex.Microphone.tone;
import static com.selnevex.stub.Speaker.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.Speaker;

import org.junit.Test;

import java.util.Arrays;

public class WakeWordTest extends AlexaStandIns {
    /**
     * Says the wake pattern and what follows it; returns the Recognize that it started, once its
     * answer has played.
     */
    private static AlexaVoiceService.Received wake(Microphone mic, byte[] wake, int skip) throws Exception {
        mic.say(wake);
        AlexaVoiceService.Received recognize = mic.answered(skip);
        assertEquals("WAKEWORD", payload(recognize).getAsJsonObject("initiator").get("type").getAsString());
        return recognize;
    }

    @Test
    public void wakeWordStartsARecognizeWithThePreRollAndTheSpeech() throws Exception {
        Microphone mic = Microphone.start();
        // one second of silence, then the burst is spotted on its third 10 ms chunk: the audio
        // starts with the five chunks up to it, two of silence and three of the burst
        byte[] first = concat(silence(1000), tone(300), Speaker.clip());
        byte[] audio = wake(mic, first, 0).audio;
        byte[] preRollOn = Arrays.copyOfRange(first, 98 * 320, first.length);
        assertArrayEquals(preRollOn, Arrays.copyOf(audio, preRollOn.length));

        // the next wake word starts the buffer over: none of what was heard since the last
        // request, only the new pre-roll and what follows it
        byte[] second = concat(silence(1500), tone(200), silence(500));
        audio = wake(mic, second, 1).audio;
        preRollOn = Arrays.copyOfRange(second, 148 * 320, second.length);
        assertArrayEquals(preRollOn, Arrays.copyOf(audio, preRollOn.length));
    }
}
