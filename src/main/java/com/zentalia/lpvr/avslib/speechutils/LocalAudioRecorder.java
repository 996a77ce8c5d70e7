package com.zentalia.lpvr.avslib.speechutils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.speechutils.utils.VolumeWaveUtil;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.avslib.utility.StorageUtils;
import com.zentalia.lpvr.avslib.utility.ThreadPoolUtil;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Records 16 kHz mono 16-bit PCM from the voice recognition source. A pooled thread queues each
 * read for pollBuffer.
 */
public class LocalAudioRecorder {

    /**
     * Each recorder has its own queue, so a late read of the last recording can't start the next.
     * Vector synchronizes each call between the reader thread and pollBuffer.
     */
    private Vector<ByteBuffer> pendingBuffers = new Vector<>();
    private AudioRecord audioRecord;
    private Context context;

    public LocalAudioRecorder(@NonNull Context context) {
        this.context = context;
        createRecord();
    }


    /**
     * Returns four times the hardware minimum, e.g. a 1280-byte minimum gives 5120. A result of -2
     * (unsupported parameters) throws. A result of -1 (query failed) shows a toast and yields 0.
     */
    private int getBufferSize() {
        int sampleRate = 16000;                   // set sample rate to 16k
        int channelConfig = AudioFormat.CHANNEL_IN_MONO; // set channel to mono
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // set audioFormat to 16bit(signed)
        int bufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (bufSize == -2) {
            throw new IllegalArgumentException("parameters not supported by hardware");
        } else if (bufSize == -1) {
            AvsUtil.showAuthToast(context, "unable to query hardware for output properties");
            Log.e("AVS_TAG", "LocalAudioRecorder : unable to query hardware for output properties");
            AvsUtil.showAuthToast(context, "unable to query hardware for output properties");
            bufSize = 0;
        }
        return 4 * bufSize;
    }

    private void createRecord() {
        int sampleRate = 16000;                   // set sample rate to 16k
        int channelConfig = AudioFormat.CHANNEL_IN_MONO; // set channel to mono
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // set audioFormat to 16bit(signed)
        int bufSize = getBufferSize();
        // The record this one replaces lets go of the microphone.
        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, channelConfig, audioFormat, bufSize);
    }

    /**
     * Removes the oldest queued read and returns its bytes. Returns null when the queue is empty.
     */
    public synchronized byte[] pollBuffer() {
        byte[] toReturn = null;
        if (pendingBuffers.isEmpty()) {
            return toReturn;
        }
        ByteBuffer bb = pendingBuffers.firstElement();
        pendingBuffers.removeElementAt(0);
        toReturn = bb.array();
        return toReturn;
    }

    /**
     * Starts recording; the read loop runs on a pooled thread.
     */
    public void start() {
        // Otherwise a new AudioRecord is created and, once initialized, start() is called again.
        if (audioRecord != null && getRecorderState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
            // startRecording() can return without entering the recording state; no reader thread
            // is started in that case.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Log.e("AVS_TAG", "LocalAudioRecorder : startRecording() failed");
                return;
            }

            ThreadPoolUtil.getInstance().getCachedPool().execute(new Runnable() {
                @Override
                public void run() {

                    // Loops until stop() stops the record or a read fails. The storage stream is
                    // closed either way.
                    while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        // A fresh buffer per read, because the queued ByteBuffer is kept until
                        // pollBuffer takes it.
                        ByteBuffer bb = ByteBuffer.allocateDirect(getBufferSize());
                        int read = audioRecord.read(bb, getBufferSize());
                        int rc = checkReadResult(read, getBufferSize());
                        if (rc == 0 && read >= 0) {
                            // The samples are copied out of the direct buffer: its backing array,
                            // where it has one, need not start at the first sample.
                            byte[] samples = new byte[read];
                            bb.get(samples);
                            pendingBuffers.addElement(ByteBuffer.wrap(samples));
                            VolumeWaveUtil.feedPcmLevels(samples, read, LPAVSManager.getInstance(context).getAVSListeners());
                            StorageUtils.writeBytes(samples);
                        }
                        if (rc < 0) {
                            Log.e("AVS_TAG", "LocalAudioRecorder : record error");
                            break;
                        }
                    }
                    StorageUtils.closeStream();
                }
            });
        } else {
            // One new record; if that can't take the microphone either, nothing is recorded.
            createRecord();
            if (getRecorderState() == AudioRecord.STATE_INITIALIZED) {
                start();
            } else {
                Log.e("AVS_TAG", "LocalAudioRecorder : AudioRecord not initialized");
            }
        }
    }

    /**
     * Stops recording and drops pending buffers.
     */
    public void stop() {

        // Only an initialized, actively recording AudioRecord is stopped; otherwise this just
        // logs.
        if (getRecorderState() != AudioRecord.STATE_INITIALIZED
                || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.e("AVS_TAG", "LocalAudioRecorder : stop() called in illegal state");
            return;
        }
        try {
            audioRecord.stop();
            // The microphone is let go; the next start() makes a new record.
            audioRecord.release();
            VolumeWaveUtil.reset();
            // Queued reads not yet polled are discarded, under pollBuffer's lock.
            synchronized (this) {
                pendingBuffers.clear();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("AVS_TAG", "LocalAudioRecorder : " + e.toString());
        }
    }

    /**
     * Same codes as the base recorder without the overflow check: 0 ok, the negative AudioRecord
     * code, -100 for an over-read, -200 for zero bytes.
     */
    private int checkReadResult(int read, int bufSize) {
        int rc = 0;
        if (read < 0) {
            Log.e("AVS_TAG", "LocalAudioRecorder : AudioRecord error: " + read);
            rc = read;
        } else if (read > bufSize) {
            Log.e("AVS_TAG", "LocalAudioRecorder : Read more bytes than is buffer length:" + read
                    + ": " + bufSize);
            rc = -100;
        } else if (read == 0) {
            Log.e("AVS_TAG", "LocalAudioRecorder : Read zero bytes");
            rc = -200;
        }
        return rc;
    }

    private int getRecorderState() {
        if (audioRecord == null) {
            return AudioRecord.STATE_UNINITIALIZED;
        }
        return audioRecord.getState();

    }
}
