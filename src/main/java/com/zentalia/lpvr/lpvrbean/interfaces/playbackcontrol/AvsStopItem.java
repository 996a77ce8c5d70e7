/*
 * Carries only a message id into AvsItem; the class type alone signals a stop.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * stops playing anything
 *
 */

public class AvsStopItem extends AvsItem {
    public AvsStopItem(String messageId) {
        super(messageId);
    }
}
