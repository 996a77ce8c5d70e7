/*
 * Declares the recorder states READY, RECORDING, ERROR and STOPPED.
 */
package com.zentalia.lpvr.avslib.speechutils;

public interface AudioRecorder {
    enum State {
        READY, RECORDING, ERROR, STOPPED
    };
}
