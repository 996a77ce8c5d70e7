/*
 * Extends the play item with an optional content id and an in-memory audio byte array. The three
 * constructors take neither, the id only, or both; any field not passed in stays null. Only the
 * audio array can be replaced later, through setAudio, so it can be filled in after the item
 * exists.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

public class AvsPlayAudioItem extends AvsPlayItem {
    private String mCid;
    /**
     * The array is kept and returned by reference, so later writes to it are seen by every holder
     * of this item.
     */
    private byte[] mAudio;
    public AvsPlayAudioItem(
            String token,
            long startOffset,
            long progressReportDelay,
            long progressReportInterval,
            String playBehavior) {
        super(token, startOffset, progressReportDelay, progressReportInterval,playBehavior);
    }

    public AvsPlayAudioItem(
            String token,
            long startOffset,
            long progressReportDelay,
            long progressReportInterval,
            String playBehavior,
            String cid) {
        super(token, startOffset, progressReportDelay, progressReportInterval,playBehavior);
        this.mCid=cid;
    }

    public AvsPlayAudioItem(
            String token,
            long startOffset,
            long progressReportDelay,
            long progressReportInterval,
            String playBehavior,
            String cid,
            byte[] audio) {
        super(token, startOffset, progressReportDelay, progressReportInterval,playBehavior);
        this.mCid=cid;
        this.mAudio=audio;
    }

    public String getCid() {
        return mCid;
    }

    public byte[] getAudio() {
        return mAudio;
    }

    /**
     * Swaps in a new array and leaves the token, offsets and id unchanged.
     */
    public void setAudio(byte[] audio) {
        this.mAudio = audio;
    }
}
