/*
 * Reports the recording level to listeners on message 888, which AbstractAudioRecorder.onAudioData
 * schedules 200 ms after opening a window. It averages the window's levels, rounds the average up
 * to a step of 0.05 or the next tenth, and sends the result to every AVSListener. It then sets
 * levelPending so the next audio read opens a new window.
 */
package com.zentalia.lpvr.avslib.speechutils;

import android.os.Handler;
import android.os.Message;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrlistener.AVSListener;

class MeterHandler extends Handler {
    AbstractAudioRecorder recorder;
    public MeterHandler(AbstractAudioRecorder recorder) {
        this.recorder = recorder;
    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 888:
                // With levelCount 0 this is 0/0 = NaN, which no branch below matches, so NaN
                // reaches the listeners.
                float aveLevel = recorder.levelAccumulator / recorder.levelCount;
                // For example, 0.23 becomes 0.3 and 0.02 becomes 0.05. Exact boundaries such as
                // 0.1 or 0.5 fail the strict tests and pass unchanged.
                if (aveLevel < 0.05f){
                    aveLevel = 0.05f;
                } else if (aveLevel > 0.05f && aveLevel < 0.1f) {
                    aveLevel = 0.1f;
                } else if (aveLevel > 0.1f && aveLevel < 0.2f) {
                    aveLevel = 0.2f;
                } else if (aveLevel > 0.2f && aveLevel < 0.3f) {
                    aveLevel = 0.3f;
                } else if (aveLevel > 0.3f && aveLevel < 0.4f) {
                    aveLevel = 0.4f;
                } else if (aveLevel > 0.4f && aveLevel < 0.5f) {
                    aveLevel = 0.5f;
                } else if (aveLevel > 0.5f && aveLevel < 0.6f) {
                    aveLevel = 0.6f;
                } else if (aveLevel > 0.6f && aveLevel < 0.7f) {
                    aveLevel = 0.7f;
                } else if (aveLevel > 0.7f && aveLevel < 0.8f) {
                    aveLevel = 0.8f;
                } else if (aveLevel > 0.8f && aveLevel < 0.9f) {
                    aveLevel = 0.9f;
                } else if (aveLevel > 0.9f && aveLevel < 1.0f) {
                    aveLevel = 1.0f;
                }
                for (AVSListener lpavsListener: LPAVSManager.getInstance(recorder.context).getAVSListeners()){
                    lpavsListener.recordMeterLevel(aveLevel);
                }
                recorder.levelPending = true;
                break;
        }
        super.handleMessage(msg);
    }
}
