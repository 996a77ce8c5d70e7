package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Set the speakers to a specific volume level
 *
 */

public class AvsSetVolumeItem extends AvsItem {
    /**
     * This is an absolute level, stored unchecked. It is package-private, so same-package classes
     * can write it directly.
     */
    long volume;

    /**
     * 设置特定的Volume
     * @param messageId msgId
     * @param volume 绝对音量
     */
    public AvsSetVolumeItem(String messageId, long volume) {
        super(messageId);
        this.volume = volume;
    }

    public long getVolume() {
        return volume;
    }
}
