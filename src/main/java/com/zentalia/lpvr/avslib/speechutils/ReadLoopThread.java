/*
 * Runs the recorder's blocking read loop; set recorder before start().
 */
package com.zentalia.lpvr.avslib.speechutils;

class ReadLoopThread extends Thread {

    AbstractAudioRecorder recorder;
    @Override
    public void run() {
        recorder.readLoop(recorder.recorder);
    }
}
