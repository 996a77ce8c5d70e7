package com.selnevex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.selnevex.run.JsSide;
import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.PhoneMicrophone;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper for the TrulyHandsfree jobs: the phone's microphone stand-in, and the app signed in
 * and started on protocol 4 with it.
 */
class Microphone extends PhoneMicrophone {
    final JsSide js;
    private final AlexaVoiceService avs;
    private final AtomicInteger played = new AtomicInteger();

    private Microphone(JsSide js, AlexaVoiceService avs) {
        this.js = js;
        this.avs = avs;
    }

    /**
     * Signs in to Alexa and starts protocol 4 with its permissions granted.
     */
    static Microphone start() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JsSide js = AlexaStandIns.signedIn();
        AlexaStandIns.avs.await("System.SynchronizeState", 0, 10000);
        Microphone mic = new Microphone(js, AlexaStandIns.avs);
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> mic.played.addAndGet(pcm.length));
        LPAVSManager.getInstance(js.activity).setProtocolType(4);
        js.activity.requestAppPermissions();
        js.idle(200);
        return mic;
    }

    /**
     * Waits for the Recognize after the first skip ones, which the service's StopCapture ends
     * once speech has been followed by silence, and for its answer to play whole (each answer is
     * speak.mp3's 92160 samples).
     */
    AlexaVoiceService.Received answered(int skip) throws Exception {
        AlexaVoiceService.Received recognize = js.await(() -> avs.await("SpeechRecognizer.Recognize", skip, 0), 15000);
        assertNotNull(js.await(() -> avs.await("SpeechSynthesizer.SpeechFinished", skip, 0), 15000));
        assertTrue("the answer played", played.get() / 2 >= 92160 * (skip + 1));
        return recognize;
    }

    static byte[] silence(int ms) {
        return new byte[ms * 32];
    }

    /**
     * A loud 1 kHz tone.
     */
    static byte[] tone(int ms) {
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
