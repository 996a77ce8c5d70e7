package com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * replace all of the items in the queue with the item in the playback context
 *
 */

public class AvsReplaceEnqueuedItem extends AvsItem {
    /**
     * This item holds only the message id; the queue contents are not stored here.
     */
    public AvsReplaceEnqueuedItem(String messageId) {
        super(messageId);
    }
}
