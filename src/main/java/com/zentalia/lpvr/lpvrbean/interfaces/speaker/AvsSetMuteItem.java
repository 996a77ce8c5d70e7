package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * mute or unmute of the speaker
 *
 */

public class AvsSetMuteItem extends AvsItem {
    /**
     *
     * @param messageId msgId
     * @param mute mute 所需的扬声器状态(false 为取消静音, true 为静音)
     */
    public AvsSetMuteItem(String messageId, boolean mute) {
        super(messageId);
        this.mute = mute;
    }

    /**
     * This field is declared after the constructor and is package-private, so same-package code
     * can change it without a setter.
     */
    boolean mute;

    public boolean isMute() {
        return mute;
    }
}
