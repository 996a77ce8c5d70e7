/*
 * Base recorder that pulls PCM bytes from a SpeechRecord into a byte buffer and meters their
 * loudness. readLoop keeps calling readAndStore while the record is recording. Each good read is
 * appended at bufferPos and passed to onAudioData, which adds a level to the window that
 * MeterHandler averages every 200 ms. A failed read or a bad stop goes through fail, which stops
 * recording and sets ERROR; a successful stop sets STOPPED and resets the buffer.
 */
package com.zentalia.lpvr.avslib.speechutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.util.Log;

public abstract class AbstractAudioRecorder implements AudioRecorder {
    private byte[] buffer;
    private int bufferPos;
    private byte[] readBuffer;
    private int lastReadCount;
    private State state;
    SpeechRecord recorder;
    private double levelSum;

    // Level metering state shared with the meter handler
    boolean levelPending;
    /**
     * Sum and number of per-read levels in the current window. MeterHandler divides the first by
     * the second.
     */
    float levelAccumulator;
    int levelCount;
    Context context;
    /**
     * Created when the object is constructed, so the handler binds to the constructing thread's
     * Looper. That thread must have a Looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler meterHandler = new MeterHandler(this);

    /**
     * Returns 0 for a usable read. Otherwise it returns the negative AudioRecord code itself, -100
     * when read exceeds bufSize, -200 for zero bytes, or -300 when the read would not fit. For
     * example, a buffer of 1000 with bufferPos 990 and read 20 gives -300.
     */
    protected int checkReadResult(int read, int bufSize) {
        int rc = 0;
        if (read < 0) {
            Log.e("AVS_TAG", "AbstractAudioRecorder : AudioRecord error: " + read);
            rc = read;
        } else if (read > bufSize) {
            Log.e("AVS_TAG", "AbstractAudioRecorder : Read more bytes than is buffer length:" + read
                    + ": " + bufSize);
            rc = -100;
        } else if (read == 0) {
            Log.e("AVS_TAG", "AbstractAudioRecorder : Read zero bytes");
            rc = -200;
        } else if (buffer.length < bufferPos + read) {
            Log.e("AVS_TAG", "AbstractAudioRecorder : Recorder buffer overflow: " + bufferPos);
            rc = -300;
        }
        return rc;
    }

    /**
     * Reads up to temp.length bytes and, only for a usable result, appends them to buffer and
     * meters them. The caller stops on a negative return.
     */
    protected int readAndStore(SpeechRecord audioRecord, byte[] temp) {
        int bufSize = temp.length;
        int read = audioRecord.read(temp, 0, bufSize);
        int rc = checkReadResult(read, bufSize);
        if (rc == 0 && read >= 0 && (buffer.length - bufferPos) >= read) {
            // copy temp to buffer
            System.arraycopy(temp, 0, buffer, bufferPos, read);
            setBufferPos(bufferPos + read);
            onAudioData(temp, read);
        }
        return rc;
    }

    /**
     * Level is the mean absolute value of the individual bytes divided by 100, so bytes {10, -30}
     * give 40 / 2 / 100 = 0.2. Results above 1.0 are ignored, and size 0 gives NaN, which fails
     * the range test.
     */
    public synchronized void onAudioData(byte[] buffer, int size) {
        int sum = 0;
        for (int i = 0; i < size; i++) {
            sum += Math.abs(buffer[i]);
        }
        float result = (float) sum / size / 100;
        if (result >= 0.0 && result <= 1.0) {
            if (levelPending) {
                levelPending = false;
                levelAccumulator = 0;
                levelCount = 0;
                // Drops any scheduled report so only one 200 ms report is ever pending.
                if (meterHandler.hasMessages(888)) meterHandler.removeMessages(888);
                meterHandler.sendEmptyMessageDelayed(888, 200L);
            }
            levelCount++;
            levelAccumulator += result;
        }
    }

    /**
     * Clears the audio buffer and its counters. The meter window fields are left as they are.
     */
    private void reset() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0; // set to 0
        }
        setBufferPos(0);
        setLastReadCount(0);
        levelSum = 0;
    }

    protected void setState(State state) {
        this.state = state;
    }

    protected void setLastReadCount(int lastReadCount) {
        this.lastReadCount = lastReadCount;
    }

    protected void setBufferPos(int bufferPos) {
        this.bufferPos = bufferPos;
    }

    /**
     * Calls stop only while actually recording, so fail does not run into stop's illegal-state
     * branch, which would call fail again.
     */
    public synchronized void stopIfRecording() {
        if (recorder != null
                && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            stop();
        }
    }

    public void stop() {
        // Needs an initialized record that is recording. A null recorder counts as uninitialized
        // here, so this reaches fail rather than a NullPointerException.
        if (getRecorderState() == AudioRecord.STATE_INITIALIZED
                && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            try {
                recorder.stop();
                setState(State.STOPPED);
                reset();
            } catch (IllegalStateException e) {
                fail("native stop() called in illegal state: "
                        + e.getMessage());
            }
        } else {
            fail("stop() called in illegal state");
        }
    }

    protected void readLoop(SpeechRecord record) {
        // Blocks the calling thread until the record stops recording or a read returns a negative
        // code.
        while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            int result = readAndStore(record, readBuffer); // read
            if (result < 0) {
                fail("status = " + result);
                break;
            }
        }
    }

    protected void fail(String message) {
        // Stops first, so ERROR replaces the STOPPED state that stop sets.
        stopIfRecording();
        setState(State.ERROR);
        Log.e("AVS_TAG", "AbstractAudioRecorder : " + message);
    }

    private int getRecorderState() {
        if (recorder == null) {
            return AudioRecord.STATE_UNINITIALIZED;
        }
        return recorder.getState();
    }
}
