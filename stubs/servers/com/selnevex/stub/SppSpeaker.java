/*
 * Stand-in for an SPP speaker (see Speaker): the headset's RFCOMM socket carries the same frames
 * both ways. It reads the app's frames on a thread of its own, writes its frames from its radio
 * thread one at a time, and sends the next Opus audio packet only once the app has acknowledged
 * the last one (0A 80 ...).
 */
package com.selnevex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SppSpeaker extends Speaker {
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final OutputStream toApp;
    private final Semaphore acks = new Semaphore(0);

    public SppSpeaker(Context context) throws IOException {
        super(context);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        toApp = shadowOf(socket).getInputStreamFeeder();
        DataInputStream fromApp = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    byte[] frame = new byte[4];
                    fromApp.readFully(frame);
                    frame = Arrays.copyOf(frame, 4 + (frame[2] & 0xFF) + (frame[3] & 0xFF) * 256);
                    fromApp.readFully(frame, 4, frame.length - 4);
                    if (frame[0] == 0x0a) {
                        acks.release();
                    }
                    onFrame(frame);
                }
            } catch (IOException e) {
                System.out.println("[SppSpeaker] link closed: " + e);
            }
        }, "SppSpeaker-read");
        reader.setDaemon(true);
        reader.start();
        radio.execute(this::codec);
    }

    /** One write per frame, with a pause so that the app reads each on its own. */
    @Override
    void send(byte[] data) {
        try {
            toApp.write(data);
            toApp.flush();
            SystemClock.sleep(30);
        } catch (IOException e) {
            System.out.println("[SppSpeaker] write failed: " + e);
        }
    }

    @Override
    byte[] recordAnswer() {
        return frame(0x00, 0x04, 0x80, 0x00, 0x00, 0x01, 0x00, 0x01);
    }

    @Override
    byte[] talkKey() {
        return frame(0x04, 0x01);
    }

    @Override
    void pace() {
        try {
            if (!acks.tryAcquire(2, TimeUnit.SECONDS)) {
                streaming = false;
            }
        } catch (InterruptedException e) {
            streaming = false;
        }
    }

    @Override
    byte[] encode() {
        return opusClip();
    }
}
