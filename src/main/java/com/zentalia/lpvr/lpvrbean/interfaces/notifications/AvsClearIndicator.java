package com.zentalia.lpvr.lpvrbean.interfaces.notifications;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Clear any visual indicator depicting an outstanding notification
 *
 */

public class AvsClearIndicator extends AvsItem {
    /**
     * This item carries no payload; the message id is its only state.
     */
    public AvsClearIndicator(String messageId) {
        super(messageId);
    }
}
