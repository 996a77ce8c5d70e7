/*
 * Holds one audio playback request tied to a token: the start position in the stream, a
 * play-behavior string, and two progress-report timings in milliseconds. The constructor fixes all
 * values and the getters only read them back, so an item does not change after it is built.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsAudioPlayItem extends AvsItem {
    private String mPlayBehavior;
    private long mStartOffset;
    private long mProgressReportDelayInMilliseconds;
    private long mProgressReportIntervalInMilliseconds;
    public AvsAudioPlayItem(
            String token,
            long startOffset,
            long progressReportDelay,
            long progressReportInterval,
            String playBehavior) {
        super(token);
        // A negative start offset is clamped to zero, so getStartOffset never returns less than 0;
        // for example, -500 is stored as 0 and 1200 stays 1200.
        this.mStartOffset = (startOffset < 0) ? 0 : startOffset;
        this.mPlayBehavior=playBehavior;
        this.mProgressReportDelayInMilliseconds=progressReportDelay;
        this.mProgressReportIntervalInMilliseconds=progressReportInterval;
    }

    public long getStartOffset() {
        return mStartOffset;
    }

    public String getPlayBehavior() {
        return mPlayBehavior;
    }

    public long getProgressReportDelayInMilliseconds(){
        return mProgressReportDelayInMilliseconds;
    }
    public long getProgressReportIntervalInMilliseconds(){
        return mProgressReportIntervalInMilliseconds;
    }
}
