package com.zentalia.lpvr.lpvrbean.interfaces.notifications;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Set a visual indicator to display information about outstanding notifications
 *
 */

public class AvsSetIndicator extends AvsItem {

    /**
     * Both flags are fixed at construction, and the class has no setters for them.
     */
    private boolean persistVisualIndicator, playAudioIndicator;
    private String assetId;
    private String url;

    /**
     *
     * @param messageId msgId
     * @param persistVisualIndicator 设置为true，则表示必须包含视觉上的视觉指示器，直到调用ClearIndicator，否则应该避免。
     * @param playAudioIndicator Client应该播放一个可听到的提示音，让用户知道有一个未完成的通知
     * @param assetId asset的标识符(optional)
     * @param url 获取通知内容的地址(optional)
     */
    public AvsSetIndicator(String messageId, boolean persistVisualIndicator, boolean playAudioIndicator, String assetId, String url) {
        super(messageId);
        this.persistVisualIndicator = persistVisualIndicator;
        this.playAudioIndicator = playAudioIndicator;
        // assetId and url are optional and may be null; both are stored unchecked.
        this.assetId = assetId;
        this.url = url;
    }

    public boolean isPersistVisualIndicator() {
        return persistVisualIndicator;
    }

    public boolean isPlayAudioIndicator() {
        return playAudioIndicator;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getUrl() {
        return url;
    }
}
