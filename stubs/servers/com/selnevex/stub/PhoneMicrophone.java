/*
 * Stand-in for the phone's own microphone (a device: plain stand-in), for the wake word and the
 * other recordings made on the phone without a headset. Once made it is Robolectric's AudioRecord
 * source: reads hand out what it was given to say at a real 16 kHz mono microphone's pace (10 ms
 * per 320 bytes), and silence when there is nothing left to say.
 */
package com.selnevex.stub;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

public class PhoneMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private byte[] saying = new byte[0];
    private int said;

    public PhoneMicrophone() {
        ShadowAudioRecord.setSource(this);
    }

    /**
     * Queues the 16-bit mono PCM after what is still to be said.
     */
    public synchronized void say(byte[] pcm) {
        saying = Speaker.concat(Arrays.copyOfRange(saying, said, saying.length), pcm);
        said = 0;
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
        }
        return size;
    }
}
