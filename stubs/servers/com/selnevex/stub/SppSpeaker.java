/*
 * Stand-in for an SPP speaker (see Speaker): the headset's RFCOMM socket carries the same frames
 * both ways. It reads the app's frames on a thread of its own, writes its frames from its radio
 * thread one at a time, and sends the next Opus audio packet only once the app has acknowledged
 * the last one (0A 80 ...). It takes a firmware upgrade as a BES chip does: the app's A1 80 frames
 * carry the file information (80 BEST length CRC32), the configuration (86, with its CRC32), the
 * image in blocks (85 packets, each block closed by 82 BEST CRC32) and the end (88); it answers
 * with A2 80 frames (81 BEST, 87, 83 per block, 84), checking every CRC32 and refusing what does
 * not match with status 0. A chip of the old profile leaves the file information unanswered and
 * takes the image in packets of a 16-byte header (BE 64 ..., the payload's CRC32 at 8) and up to
 * 256 bytes, each acknowledged with 11 22.
 */
package com.selnevex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SppSpeaker extends Speaker {
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The largest upgrade packet it takes, as it tells the app in 81 BEST. */
    static final int MAX_PAYLOAD = 64;
    private volatile OutputStream toApp;
    private final Semaphore acks = new Semaphore(0);

    /** Refuses the upgrade's configuration (87 00), as a speaker that can't take it does. */
    public volatile boolean refuseUpgrade;
    /** The next image packet is received with a flipped bit, so its block fails its CRC32. */
    public volatile boolean garble;
    /** Speaks the old upgrade profile, as an older BES chip does. */
    public volatile boolean oldProfile;
    /** The image it took in the last upgrade that succeeded. */
    public volatile byte[] installed;
    private final ByteArrayOutputStream config = new ByteArrayOutputStream();
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private long imageLength, imageCrc;

    public SppSpeaker(Context context) throws IOException {
        super(context);
        open();
        radio.execute(this::codec);
    }

    /** Restarts, as after an upgrade: the old link is gone and the headset offers a new socket. */
    public void reboot() throws IOException {
        // The shadow keeps one socket, closed with the old link: it forgets it
        ShadowBluetoothDevice.reset();
        open();
    }

    private void open() throws IOException {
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
                    if (frame[0] == (byte) 0xA1) {
                        received.add(frame);
                        upgrade(Arrays.copyOfRange(frame, 4, frame.length));
                    } else {
                        onFrame(frame);
                    }
                }
            } catch (IOException e) {
                System.out.println("[SppSpeaker] link closed: " + e);
            }
        }, "SppSpeaker-read");
        reader.setDaemon(true);
        reader.start();
    }

    /** One upgrade packet from the app. */
    private void upgrade(byte[] p) {
        switch (p[0] & 0xFF) {
            case 0x80:
                // File information: the image's length and CRC32; answered with software and
                // hardware version and the largest packet
                imageLength = le32(p, 5);
                imageCrc = le32(p, 9);
                config.reset();
                block.reset();
                image.reset();
                if (!oldProfile) {
                    answer(0x81, 'B', 'E', 'S', 'T', 0x02, 0x01, 0x01, 0x00, MAX_PAYLOAD, 0);
                }
                break;
            case 0xBE:
                // An old-profile packet: its payload, checked against the header's CRC32
                if (crc32(p, 16, p.length - 16) == le32(p, 8)) {
                    image.write(p, 16, p.length - 16);
                }
                byte[] taken = image.toByteArray();
                installed = taken.length == imageLength && crc32(taken, 0, taken.length) == imageCrc ? taken : installed;
                answer(0x11, 0x22);
                break;
            case 0x86:
                // Configuration, 92 bytes in packets of up to MAX_PAYLOAD - 1: length 88, the
                // settings, their CRC32
                config.write(p, 1, p.length - 1);
                if (config.size() >= 92) {
                    byte[] c = config.toByteArray();
                    boolean valid = c.length == 92 && le32(c, 0) == 88 && crc32(c, 0, 88) == le32(c, 88);
                    answer(0x87, valid && !refuseUpgrade ? 1 : 0);
                }
                break;
            case 0x85:
                if (garble) {
                    garble = false;
                    p[1] ^= 1;
                }
                block.write(p, 1, p.length - 1);
                break;
            case 0x82:
                // The block's CRC32: a block that doesn't match is dropped and asked for again
                byte[] b = block.toByteArray();
                block.reset();
                boolean whole = crc32(b, 0, b.length) == le32(p, 5);
                if (whole) {
                    image.write(b, 0, b.length);
                }
                answer(0x83, whole ? 1 : 0);
                break;
            case 0x88:
                byte[] all = image.toByteArray();
                boolean done = all.length == imageLength && crc32(all, 0, all.length) == imageCrc;
                installed = done ? all : installed;
                answer(0x84, done ? 1 : 0);
                break;
            default:
                break;
        }
    }

    private void answer(int... payload) {
        byte[] f = frame(0xA2, payload);
        radio.execute(() -> send(f));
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
    byte[] encode(byte[] pcm) {
        return opus(pcm);
    }
}
