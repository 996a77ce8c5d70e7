/*
 * Stand-in for the Bluetooth speaker the app drives (a device, not rebuilt): an HFP headset that
 * connects, with a data link over BLE (BleSpeaker) or SPP (SppSpeaker), all through Robolectric's
 * Bluetooth shadows. It speaks the speaker's byte protocol, frames of [command, 0x80, length low,
 * length high, payload]: it answers the app's handshake, sends its device information, presses
 * its talk key, streams what its microphone hears, a spoken question (stubs/data/question.wav)
 * and then silence until the app stops it, encoded with Concentus (Opus) or libsbc (SBC) as FF FF
 * packets, sends its volume and alarm-stop keys, and records every frame the app writes. It
 * takes firmware upgrades: the SPP speaker as a BES chip, the BLE speaker as an Actions chip
 * through the Actions SDK's stand-in.
 */
package com.selnevex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public abstract class Speaker {
    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    /** Bytes of codec data in one FF FF audio packet: not a whole number of Opus or SBC frames. */
    static final int AUDIO_CHUNK = 100;

    /** Every frame the app wrote to the speaker, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** The status byte the speaker answers the app's handshake with; not 0 refuses the app. */
    public volatile int handshakeStatus;
    /** HFP over BLE: the voice goes over SCO (see Headset), not over the data link. */
    public volatile boolean hfp;
    /** The firmware version it runs, as its device information tells it. */
    public volatile String mainVersion = "V1.2", subVersion = "7";

    final Context context;
    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    /** The speaker's own thread: every frame it sends goes out from here. */
    final ExecutorService radio = Executors.newSingleThreadExecutor();
    volatile boolean streaming;
    /** Bytes of all the audio packets it sent. */
    public volatile int audioBytes;
    private byte[] codec, silence;

    Speaker(Context context) {
        this.context = context.getApplicationContext();
        adapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        // No headset yet: the app's request for the headset profile gets no answer until one connects.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, null);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Selnevex Speaker");
    }

    /** Sends one frame or audio packet to the app. */
    abstract void send(byte[] data);

    /** What the speaker answers when the app asks it to record (the app's own talk request). */
    abstract byte[] recordAnswer();

    /** The frame the talk key sends. */
    abstract byte[] talkKey();

    /** Waits until the next audio packet may go out. */
    abstract void pace();

    /** Encodes 16 kHz mono 16-bit PCM with the speaker's codec. */
    abstract byte[] encode(byte[] pcm);

    /** The codec bytes of the speech clip as this speaker streams them, encoded once. */
    public synchronized byte[] codec() {
        if (codec == null) {
            codec = encode(clip());
            // 40 ms of silence: whole Opus and SBC frames
            silence = encode(new byte[1280]);
        }
        return codec;
    }

    /** The headset connects over HFP, which the app answers by opening its data link. */
    public void connectHeadset() {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public void pressTalk() {
        radio.execute(() -> send(talkKey()));
    }

    /** The volume knob, on the speaker's 0..15 scale. */
    public void turnVolume(int level) {
        radio.execute(() -> send(frame(0x0b, level)));
    }

    public void pressAlarmStop() {
        radio.execute(() -> send(frame(0x13, 0x01)));
    }

    /** Frames the app wrote that start with the given bytes. */
    public int count(int... start) {
        int n = 0;
        for (byte[] f : received) {
            boolean match = f.length >= start.length;
            for (int i = 0; match && i < start.length; i++) {
                match = (f[i] & 0xFF) == start[i];
            }
            n += match ? 1 : 0;
        }
        return n;
    }

    /** Takes one frame from the app: records it and answers as the speaker does. */
    void onFrame(byte[] f) {
        received.add(f);
        int command = f[0] & 0xFF;
        if (command == 0x05) {
            // Stop recording (BLE 05 80 00 00, SPP 05 80 01 00 01)
            streaming = false;
        } else if (command == 0x08) {
            // The app's handshake: answered with its status
            radio.execute(() -> send(frame(0x00, 0x08, 0x80, handshakeStatus)));
        } else if (command == 0x06 && f.length == 4) {
            // The app accepts the answer: the speaker tells what it is
            radio.execute(this::sendInfo);
        } else if (command == 0x04) {
            // The app asks the speaker to record
            radio.execute(() -> {
                send(recordAnswer());
                stream();
            });
        } else if (command == 0x00 && f.length > 5 && f[4] == 0x04 && f[5] == (byte) 0x80 && !hfp) {
            // The app answers the talk key: the speaker records
            radio.execute(this::stream);
        }
    }

    /** Device information: 00 80 LL HH 06 80 + JSON. */
    void sendInfo() {
        // A frame of more than 128 bytes
        String info = "{\"MainVersion\":\"" + mainVersion + "\",\"SubVersion\":\"" + subVersion + "\",\"DeviceName\":\"Selnevex Speaker\","
                + "\"Project\":\"selnevex-sp1\",\"uuid\":\"5f0c2a6e-9d41-4f7b-8e2a-1c3b5d7f9a0b\",\"productid\":\"SP1\"}";
        byte[] json = info.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[6 + json.length];
        f[1] = (byte) 0x80;
        f[2] = (byte) (json.length + 2);
        f[3] = (byte) ((json.length + 2) >> 8);
        f[4] = 0x06;
        f[5] = (byte) 0x80;
        System.arraycopy(json, 0, f, 6, json.length);
        sendInfo(f);
    }

    void sendInfo(byte[] frame) {
        send(frame);
    }

    /** Streams the clip, then silence, as FF FF <sequence> + codec bytes until the app stops it. */
    void stream() {
        streaming = true;
        // The speaker opens its microphone first.
        SystemClock.sleep(300);
        byte[] codec = codec();
        for (int at = 0, seq = 0; streaming; at += AUDIO_CHUNK, seq++) {
            byte[] packet = new byte[3 + AUDIO_CHUNK];
            packet[0] = (byte) 0xFF;
            packet[1] = (byte) 0xFF;
            packet[2] = (byte) seq;
            for (int i = 0; i < AUDIO_CHUNK; i++) {
                int n = at + i;
                packet[3 + i] = n < codec.length ? codec[n] : silence[(n - codec.length) % silence.length];
            }
            send(packet);
            audioBytes += packet.length;
            pace();
        }
    }

    static byte[] frame(int command, int... payload) {
        byte[] f = new byte[4 + payload.length];
        f[0] = (byte) command;
        f[1] = (byte) 0x80;
        f[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            f[4 + i] = (byte) payload[i];
        }
        return f;
    }

    /** The unsigned little-endian 32-bit number at b[at..at+3]. */
    static long le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (long) (b[at + 3] & 0xFF) << 24;
    }

    static long crc32(byte[] b, int at, int length) {
        CRC32 crc = new CRC32();
        crc.update(b, at, length);
        return crc.getValue();
    }

    /** The speech clip: 16 kHz mono 16-bit little-endian PCM. */
    public static byte[] clip() {
        try (InputStream in = Speaker.class.getResourceAsStream("/question.wav")) {
            byte[] wav = in.readAllBytes();
            return Arrays.copyOfRange(wav, 44, wav.length);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + p.length);
            System.arraycopy(p, 0, all, at, p.length);
        }
        return all;
    }

    /** The PCM as 40-byte Opus frames of 20 ms (16 kbit/s, constant bit rate). */
    static byte[] opus(byte[] pcm) {
        try {
            short[] samples = new short[pcm.length / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            }
            OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(16000);
            encoder.setUseVBR(false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] packet = new byte[40];
            for (int at = 0; at + 320 <= samples.length; at += 320) {
                if (encoder.encode(samples, at, 320, packet, 0, packet.length) != packet.length) {
                    throw new IllegalStateException("Opus frame is not 40 bytes");
                }
                out.write(packet, 0, packet.length);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The PCM as 64-byte SBC frames of 128 samples (libsbc through stubs/native/sbcencoder.c). */
    static byte[] sbc(byte[] pcm) {
        System.loadLibrary("sbcencoder");
        return sbcEncode(pcm);
    }

    private static native byte[] sbcEncode(byte[] pcm);
}
