package com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * immediately begins streaming the audio item in the playback context
 *
 *
 */

public class AvsReplaceAllItem extends AvsItem {
    /**
     * This item holds only the message id; no audio item is stored here.
     */
    public AvsReplaceAllItem(String messageId) {
        super(messageId);
    }
}
