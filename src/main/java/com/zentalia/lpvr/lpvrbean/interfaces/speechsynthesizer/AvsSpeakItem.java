/*
 * Queue item pairing a message id with an mCid string and optional audio bytes; with the
 * two-argument constructor, audio stays null until setAudio fills it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * 服务器可以请求语音设备通过流播放语音
 *
 */

public class AvsSpeakItem extends AvsItem {
    private String mCid;
    private byte[] mAudio;

    public AvsSpeakItem(String messageId, String mCid) {
        super(messageId);
        this.mCid = mCid;
    }

    public AvsSpeakItem(String messageId, String mCid, byte[] mAudio) {
        super(messageId);
        this.mCid = mCid;
        this.mAudio = mAudio;
    }

    public String getCid() {
        return mCid;
    }

    /**
     * Returns the stored array itself, so changes by the caller show through here.
     */
    public byte[] getAudio() {
        return mAudio;
    }

    public void setAudio(byte[] mAudio) {
        this.mAudio = mAudio;
    }
}
