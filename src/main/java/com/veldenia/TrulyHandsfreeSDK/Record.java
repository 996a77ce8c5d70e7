package com.veldenia.TrulyHandsfreeSDK;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records 16 kHz 16-bit mono audio from the microphone in 10 ms chunks. run() is the capture loop
 * and never returns; start() and stop() switch capture on and off, and takeBuffer() hands out the
 * chunks in order, each in a direct buffer because the native recognizer reads it by address.
 */
public class Record implements Runnable {
    private static final int CHUNK_BYTES = 320;
    int sampleRate = 16000;
    private final BlockingQueue<ByteBuffer> chunks = new LinkedBlockingQueue<>();
    private volatile boolean recording;

    public synchronized void start() {
        chunks.clear();
        recording = true;
        notifyAll();
    }

    /**
     * An empty buffer wakes a reader blocked in takeBuffer.
     */
    public void stop() {
        recording = false;
        chunks.offer(ByteBuffer.allocateDirect(0));
    }

    public boolean isRecording() {
        return recording;
    }

    public ByteBuffer takeBuffer() throws InterruptedException {
        return chunks.take();
    }

    @Override
    public void run() {
        AudioRecord audioRecord = null;
        byte[] chunk = new byte[CHUNK_BYTES];
        while (true) {
            if (!recording) {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                }
                synchronized (this) {
                    while (!recording) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
            if (audioRecord == null) {
                int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK_BYTES * 10));
                audioRecord.startRecording();
            }
            int read = audioRecord.read(chunk, 0, CHUNK_BYTES);
            if (read > 0 && recording) {
                ByteBuffer buffer = ByteBuffer.allocateDirect(read);
                buffer.put(chunk, 0, read).flip();
                chunks.offer(buffer);
            }
        }
    }
}
