/*
 * Base play request shared by the audio and remote items: a token plus start offset, play behavior
 * and progress-report delay and interval in milliseconds. Subclasses pass these values through to
 * this constructor, and the getters expose them read-only.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsPlayItem extends AvsItem {
    private String mPlayBehavior;
    private long mStartOffset;
    private long mProgressReportDelayInMilliseconds;
    private long mProgressReportIntervalInMilliseconds;
    public AvsPlayItem(
            String token,
            long startOffset,
            long progressReportDelay,
            long progressReportInterval,
            String playBehavior) {
        super(token);
        // The offset is clamped so that it is never negative; -1 becomes 0, and any value of 0 or
        // more is kept as given.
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
