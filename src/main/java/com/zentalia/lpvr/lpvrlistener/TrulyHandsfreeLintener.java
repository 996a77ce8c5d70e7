/*
 * Signals a single recognition event, with no data passed along.
 */
package com.zentalia.lpvr.lpvrlistener;

public interface TrulyHandsfreeLintener {
    void onRecognize();
}
