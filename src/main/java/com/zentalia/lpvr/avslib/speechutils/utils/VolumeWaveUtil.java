/*
 * Turns recorded audio buffers into a volume level from 0.05 to 1 for a recording wave effect, and
 * reports it to AVSListener.recordMeterLevel. Two feed paths share one averaging window. feedAudio
 * measures 16-bit PCM energy against a running average, while feedPcmLevels uses the mean absolute
 * byte value. The first sample after a window closes clears the static sum and count and posts
 * message 666 to the main-thread handler 200 ms later. That handler averages the collected levels,
 * snaps the result up to a tenth, notifies the listeners and closes the window. reset clears all
 * of this shared static state.
 */
package com.zentalia.lpvr.avslib.speechutils.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zentalia.lpvr.lpvrlistener.AVSListener;

import java.util.List;

/**
 *   语音录音波纹效果
 */

public class VolumeWaveUtil {

    /**
     * Running average of per-buffer energy, updated as (2 * old + new) / 3 in computeEnergyRatio.
     */
    private static double smoothedEnergy = 0;
    /**
     * True while a 200 ms window is open; set by the feed methods and cleared by the handler or
     * reset.
     */
    private static boolean measuring = false;
    private static float levelSum = 0f;
    private static int sampleCount = 0;
    /**
     * Replaced on every feed call; the handler notifies whichever list was passed most recently.
     */
    private static List<AVSListener> listeners;

    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 666:
                    // If reset ran after the window opened, the sum and count are both 0, 0f/0
                    // gives NaN, and the window closes without notifying anyone.
                    float avg = levelSum / sampleCount;
                    if (TextUtils.equals("NaN", avg + "")){
                        measuring = false;
                        return;
                    }
                    float level = avg;
                    // Snaps the average up to the next tenth, e.g. 0.23 becomes 0.3 and 0.04
                    // becomes 0.05; exact tenths such as 0.5 match no branch and are kept as they
                    // are.
                    if(level<0.05f){
                        level = 0.05f;
                    }else if(level >0.05f&&level<0.1f){
                        level = 0.1f;
                    }else if(level >0.1f&&level<0.2f){
                        level = 0.2f;
                    }else if(level >0.2f&&level<0.3f){
                        level = 0.3f;
                    }else if(level >0.3f&&level<0.4f){
                        level = 0.4f;
                    }else if(level >0.4f&&level<0.5f){
                        level = 0.5f;
                    }else if(level >0.5f&&level<0.6f){
                        level = 0.6f;
                    }else if(level >0.6f&&level<0.7f){
                        level = 0.7f;
                    }else if(level >0.7f&&level<0.8f){
                        level = 0.8f;
                    }else if(level >0.8f&&level<0.9f){
                        level = 0.9f;
                    }else if(level >0.9f&&level<1f){
                        level = 1f;
                    }
                    if(listeners!=null){
                        for (AVSListener listener : listeners) {
                            listener.recordMeterLevel(level);
                        }
                    }
                    measuring = false;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns true when the running average energy is more than 7 times this buffer's energy. E.g.
     * average 800 and current 100 give ratio 8, so level is -7: it is not collected, but the
     * method returns true. A ratio of 0.4 gives level 0.6, which is collected, and returns false.
     */
    public static boolean feedAudio(int audioRecordSize, byte[] buffer,List<AVSListener> listenerList) {
        listeners = listenerList;

        double energy = computeEnergyRatio(audioRecordSize, buffer);

        // Lands in [0, 1] only when the ratio is in [0, 1], i.e. the buffer is at least as loud as
        // the running average.
        float level = (float) (1.0 - energy);

        if (level < 0.0f || level > 1.0f) {
            return energy > 7.0;
        }
        // Removing any pending 666 before posting keeps a single window close per window.
        if (!measuring) {
            measuring = true;

            levelSum = 0f;
            sampleCount = 0;
            if (handler.hasMessages(666)) {
                handler.removeMessages(666);
            }
            handler.sendEmptyMessageDelayed(666, 200);
        }
        sampleCount++;
        levelSum += level;
        return energy > 7;
    }

    /**
     * Averages absolute byte values and divides by 100; e.g. bytes {10, -20, 30, -40} with
     * bufferSize 4 sum to 100, giving 25 and then 0.25. Means above 100 exceed 1 and are dropped;
     * bufferSize must not exceed the array length.
     */
    public static void feedPcmLevels(byte[] audioBuffer, int bufferSize,List<AVSListener> listenerList) {
        listeners = listenerList;
        int sum = 0;
        for (int i = 0; i < bufferSize; i++) {
            sum += Math.abs(audioBuffer[i]);
        }
        float value = sum / (float) bufferSize / 100f;
        if (value < 0.0f || value > 1.0f) {
            return ;
        }
        if (!measuring) {
            measuring = true;

            levelSum = 0f;
            sampleCount = 0;
            if (handler.hasMessages(666)) {
                handler.removeMessages(666);
            }
            handler.sendEmptyMessageDelayed(666, 200);
        }
        sampleCount++;
        levelSum += value;
    }

    /**
     * Divides the average from before this call by the buffer's energy, then folds the buffer into
     * the average. E.g. average 300 and energy 600 give ratio 0.5, and the average becomes (600 +
     * 600) / 3 = 400. On the first call the average is 0, so the ratio is 0 and the level is 1.
     */
    private static double computeEnergyRatio(int numBytes, byte[] data) {
        // Only the last 32000 bytes before numBytes are measured.
        long energy = sumSquares(numBytes, 32 * 1000, data);
        double energyRatio = 0.0d;
        // A silent buffer returns ratio 0 and leaves the running average unchanged.
        if (energy == 0L) {
            // avoid infinite ratio
        } else {
            double instantaneousEnergy = energy;
            energyRatio = smoothedEnergy / instantaneousEnergy;
            smoothedEnergy = (2 * smoothedEnergy + instantaneousEnergy) / 3;
        }
        return energyRatio;
    }

    /**
     * Reads little-endian 16-bit samples from the window's start up to numBytes. Each square is at
     * most 32768² = 1073741824, which still fits in an int before it is added to the long.
     */
    private static long sumSquares(int numBytes, int maxBytes, byte[] data) {
        int startBytes = Math.max(0, numBytes - maxBytes);
        // align to a 16-bit sample boundary
        if (startBytes % 2 != 0) {
            startBytes++;
        }
        int endBytes = numBytes;
        long sumSquares = 0L;
        for (int b = startBytes; b < endBytes; b += 2) {
            short curSample = bytesToShort(data[b], data[b + 1]);
            sumSquares += curSample * curSample;
        }
        return sumSquares;
    }

    private static short bytesToShort(byte lowerEndianByte,
                                      byte higherEndianByte) {
        // Masking the low byte with 0xff stops sign extension from setting the high bits; e.g.
        // bytes 0x34 and 0x12 give 0x1234.
        return (short) ((higherEndianByte << 8) | (lowerEndianByte & 0xff));
    }

    /**
     * Leaves any pending 666 queued; that message then sees a count of 0 and takes the NaN path.
     */
    public static void reset() {
        smoothedEnergy = 0;
        measuring = false;
        levelSum = 0f;
        sampleCount = 0;
    }
}
