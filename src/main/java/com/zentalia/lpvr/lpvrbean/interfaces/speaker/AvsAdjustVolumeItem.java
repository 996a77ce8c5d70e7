package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Adjust the volume of the speakers
 *
 */

public class AvsAdjustVolumeItem extends AvsItem {

    /**
     * This is a signed delta. Any long is accepted, since no range check is made.
     */
    private long adjustment;

    /**
     *
     * @param messageId msgId
     * @param adjustment 音量调整值
     */
    public AvsAdjustVolumeItem(String messageId, long adjustment) {
        super(messageId);
        this.adjustment = adjustment;
    }

    public long getAdjustment() {
        return adjustment;
    }
}
