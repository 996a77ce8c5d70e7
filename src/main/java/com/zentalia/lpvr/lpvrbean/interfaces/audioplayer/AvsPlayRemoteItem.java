/*
 * A play item whose media is a list of URL strings, with token, offset, timings and behavior
 * handed to the parent.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import java.util.List;

public class AvsPlayRemoteItem extends AvsPlayItem {
    private List<String> mUrls;

    public AvsPlayRemoteItem(
            String token,
            List<String> url,
            long startOffset,
            long progressReportDelay,
            long progressReportInterval,
            String playBehavior) {
        super(token, startOffset, progressReportDelay, progressReportInterval,playBehavior);
        // The list is stored by reference, so later changes the caller makes to it show through
        // getUrl.
        this.mUrls = url;
    }

    public List<String> getUrl() {
        return mUrls;
    }
}
