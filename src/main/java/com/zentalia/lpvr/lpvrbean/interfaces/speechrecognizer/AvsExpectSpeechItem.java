/*
 * Queue item holding a listening timeout; the no-argument constructor delegates with a null
 * message id and 2000, so getTimeoutInMiliseconds then returns 2000.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * 放开一段时间供用户说话
 *
 */

public class AvsExpectSpeechItem extends AvsItem {

    long timeoutInMiliseconds;

    public AvsExpectSpeechItem() {
        this(null, 2000L);
    }

    public AvsExpectSpeechItem(String messageId, long timeoutInMiliseconds) {
        super(messageId);
        this.timeoutInMiliseconds = timeoutInMiliseconds;
    }

    public long getTimeoutInMiliseconds() {
        return timeoutInMiliseconds;
    }
}
