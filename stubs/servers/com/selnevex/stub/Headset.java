/*
 * Stand-in for a Bluetooth HFP headset linked to the phone (a device: plain stand-in), for the
 * HFP protocol. When the app asks for SCO (it registers for the SCO audio state), the headset
 * answers that SCO is connected, unless it is told not to. Its microphone is Robolectric's
 * AudioRecord: each recording hears the words given to say() once, at the pace of a real 16 kHz
 * mono microphone, and silence after them.
 */
package com.selnevex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class Headset {
    private final Application app;
    private final Map<AudioRecord, ByteBuffer> recordings = Collections.synchronizedMap(new IdentityHashMap<>());
    private volatile byte[] words = new byte[0];
    /** Whether the headset answers the phone's SCO requests. */
    public volatile boolean answersSco = true;

    private Headset(Application app) {
        this.app = app;
        // the user lets the app use Bluetooth and the microphone; the phone can route SCO off call
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                return hear(record, buffer, size);
            }
        });
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                        .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
                if (answersSco && shadowOf(app).hasReceiverForIntent(sco)) {
                    app.sendBroadcast(sco);
                }
                main.postDelayed(this, 50);
            }
        });
    }

    public static Headset connect(Application app) {
        return new Headset(app);
    }

    /**
     * The next recording hears this 16 kHz mono 16-bit WAV (a resource on the class path).
     */
    public void say(String wav) {
        try (InputStream in = Headset.class.getResourceAsStream(wav)) {
            byte[] file = in.readAllBytes();
            words = Arrays.copyOfRange(file, 44, file.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private int hear(AudioRecord record, ByteBuffer buffer, int size) {
        ByteBuffer heard = recordings.computeIfAbsent(record, r -> {
            ByteBuffer w = ByteBuffer.wrap(words);
            words = new byte[0];
            return w;
        });
        SystemClock.sleep(size / 32);
        int n = Math.min(size, heard.remaining());
        // like the native read, the samples go in without moving the buffer's position
        buffer.duplicate().put(heard.array(), heard.position(), n).put(new byte[size - n]);
        heard.position(heard.position() + n);
        return size;
    }
}
