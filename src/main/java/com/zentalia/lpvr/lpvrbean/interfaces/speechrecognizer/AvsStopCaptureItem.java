/*
 * Carries only a message id into AvsItem; the class type alone signals that capture ends.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Stop listening to the user
 *
 */

public class AvsStopCaptureItem extends AvsItem {
    public AvsStopCaptureItem(String messageId) {
        super(messageId);
    }
}
