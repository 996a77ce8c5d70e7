package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * User activity detected, reset user inactivity timer.
 *
 */

public class AvsResetUserInactivityItem extends AvsItem {
    /**
     * This item holds only the message id; no timer value is carried.
     */
    public AvsResetUserInactivityItem(String messageId) {
        super(messageId);
    }
}
