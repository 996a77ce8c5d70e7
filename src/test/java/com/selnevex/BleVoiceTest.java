package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableNativeMap;
import com.score.rahasak.utils.OpusDecoder;
import com.selnevex.run.JsSide;
import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.BleSpeaker;
import com.selnevex.stub.Speaker;
import com.zentalia.linkplaysbc.SbcDecoder;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class BleVoiceTest extends AlexaStandIns {
    /**
     * Job 3 on BLE: the talk key, the app's answer, the speech streamed in packets that split
     * codec frames (Opus from an Opus speaker, then SBC from an SBC speaker) and reassembled into
     * the Recognize; the transport speed notes count the packets that came.
     */
    @Test
    public void talkKeyStreamsSpeechThatIsRecognizedAndAnswered() throws Exception {
        JsSide js = signedIn();
        BleSpeaker opus = BleLinkTest.link(js, false);
        talk(js, opus, 0, pcm(opus.codec(), 40));
        assertEquals(1, opus.count(0x00, 0x80, 0x06, 0x00, 0x04, 0x80));
        assertTrue(opus.count(0x05, 0x80, 0x00, 0x00) > 0);
        js.idle(1100);
        int reported = 0;
        for (Object[] event : js.context.received()) {
            String note = event[0].equals("LPAVSMessageNoteNotify") ? ((WritableNativeMap) event[1]).getString("message") : "";
            reported += note.startsWith("BLE TransPort speed is ") ? Integer.parseInt(note.split(" ")[4]) : 0;
        }
        // all but a packet in flight as the app stops, and one it drops as it stops
        assertEquals(opus.audioBytes, reported, 2 * 103);

        opus.drop();
        BleSpeaker sbc = new BleSpeaker(js.activity.getApplication(), true);
        sbc.advertise();
        assertTrue(js.awaitValue(BleLinkTest.STATE, 0, 2, 15000));
        talk(js, sbc, 1, pcm(sbc.codec(), 64));
    }

    /**
     * The talk key: what the speaker hears is in the skip-th Recognize, which the service's
     * StopCapture ends (not the app's 8 s limit); the answer plays, and the speaker hears the
     * listening, processing and speaking states and that Alexa speaks.
     */
    static void talk(JsSide js, Speaker speaker, int skip, byte[] pcm) throws Exception {
        speaker.pressTalk();
        AlexaVoiceService.Received recognize = js.await(() -> avs.await("SpeechRecognizer.Recognize", skip, 0), 15000);
        assertTrue(holds(recognize.audio, pcm));
        // the speaker streams silence after the speech until the app stops it: less than a second
        assertTrue(recognize.audio.length < pcm.length + 32000);
        assertTrue(token(js.await(() -> avs.await("SpeechSynthesizer.SpeechFinished", skip, 0), 10000)).contains("#heard-"));
        int[][] states = {{0x07, 0x80, 0x01, 0x00, 0x01}, {0x07, 0x80, 0x01, 0x00, 0x02}, {0x07, 0x80, 0x01, 0x00, 0x03},
                {0x14, 0x80, 0x01, 0x00, 0x01}};
        for (int[] state : states) {
            assertNotNull(js.await(() -> speaker.count(state) > 0 ? state : null, 5000));
        }
    }

    /**
     * The 16-bit PCM that the frames decode to, frame after frame from a fresh decoder.
     */
    static byte[] pcm(byte[] codec, int frameSize) {
        OpusDecoder opus = new OpusDecoder();
        opus.init(16000, 1, 320);
        SbcDecoder sbc = new SbcDecoder();
        sbc.init();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at + frameSize <= codec.length; at += frameSize) {
            byte[] frame = Arrays.copyOfRange(codec, at, at + frameSize);
            short[] samples = new short[320];
            int n = frameSize == 64 ? sbc.decode(frame, samples) / 2 : opus.decode(frame, samples);
            for (int i = 0; i < n; i++) {
                out.write(samples[i]);
                out.write(samples[i] >> 8);
            }
        }
        return out.toByteArray();
    }
}
