package com.zentalia.lpvr.lpvrlistener;

/**
 * Debug timeline of one voice request, from the start of the upload to the end of playback.
 */
public interface AVSDebugListener {

    void start();

    void upLoaded(long length);

    void StopRecord(int recordedBytes);

    void recognizeAVS();

    void playBegin();

    void complete();

    void decodeData(int length);

    void playbackStoped();

    void receivedBleDataLength(int length);
}
