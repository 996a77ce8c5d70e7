package com.selnevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.selnevex.run.JsSide;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Test helper for the TrulyHandsfree jobs: the phone's microphone behind AudioRecord, handing out
 * what a test says at a real microphone's pace (10 ms per 320 bytes) and silence in between, and
 * the app signed in, online and started on protocol 4 with it.
 */
class Microphone implements ShadowAudioRecord.AudioRecordSource {
    final JsSide js;
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private byte[] saying = new byte[0];
    private int said;

    private Microphone(JsSide js) {
        this.js = js;
    }

    /**
     * Signs in to Alexa, lets the app see the network as Android's sticky broadcast would, and
     * starts protocol 4 with its permissions granted.
     */
    static Microphone start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JsSide js = AlexaStandIns.signedIn();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Microphone mic = new Microphone(js);
        ShadowAudioRecord.setSource(mic);
        // the prompt before listening plays as on a phone (Robolectric's player needs to be told)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        LPAVSManager.getInstance(js.activity).setProtocolType(4);
        js.activity.requestAppPermissions();
        js.idle(200);
        return mic;
    }

    /**
     * Queues the 16-bit mono PCM after what is still to be said; returns where it starts in all
     * the microphone hands out.
     */
    synchronized int say(byte[] pcm) {
        int at = heard.size() + saying.length - said;
        saying = concat(Arrays.copyOfRange(saying, said, saying.length), pcm);
        said = 0;
        return at;
    }

    /**
     * Waits until the microphone has handed out up to end and 300 ms more.
     */
    void waitHeard(int end) {
        while (heard() < end + 9600) {
            js.idle(20);
        }
    }

    synchronized int heard() {
        return heard.size();
    }

    /**
     * Lets the app's 8 s capture limit pass, which ends the voice request.
     */
    void endCapture() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    @Override
    public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
        try {
            Thread.sleep(size / 32);
        } catch (InterruptedException e) {
            return 0;
        }
        synchronized (this) {
            int n = Math.min(size, saying.length - said);
            System.arraycopy(saying, said, audioData, offset, n);
            Arrays.fill(audioData, offset + n, offset + size, (byte) 0);
            said += n;
            heard.write(audioData, offset, size);
        }
        return size;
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

    /**
     * A spoken question, 16 kHz 16-bit mono.
     */
    static byte[] speech() throws IOException {
        try (InputStream wav = Microphone.class.getResourceAsStream("/question.wav")) {
            byte[] all = wav.readAllBytes();
            return Arrays.copyOfRange(all, 44, all.length);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }
}
