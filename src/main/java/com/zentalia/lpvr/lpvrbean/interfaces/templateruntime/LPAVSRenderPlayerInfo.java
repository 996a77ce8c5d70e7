/*
 * Mutable player-card model under LPAVSMessage: text lines, a duration, an LPAVSImage art
 * reference and six flags for the previous, play/pause and next controls. Every field has a plain
 * getter and setter, and nothing ties the values together, so callers must keep any relation
 * between the enabled and selected flags themselves.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSRenderPlayerInfo extends LPAVSMessage {
    private String header;
    private String title;
    private String subTitle1;
    private String subTitle2;
    private String provider;
    /**
     * Duration is a raw long with no unit or range check in this class; zero or negative values
     * are stored as given.
     */
    private long duration;
    private LPAVSImage art;
    /**
     * The previous and next controls each have an enabled and a selected flag; the middle control
     * is named playPauseEnabled for enabling but playSelected for selection.
     */
    private boolean previousEnabled;
    private boolean playPauseEnabled;
    private boolean nextEnabled;
    private boolean previousSelected;
    private boolean playSelected;
    private boolean nextSelected;

    /**
     * Parameters follow the field declaration order; the last six are adjacent booleans, so
     * swapping two of them still compiles but flips the stored control states.
     */
    public LPAVSRenderPlayerInfo(String header, String title, String subTitle1, String subTitle2, String provider, long duration, LPAVSImage art, boolean previousEnabled, boolean playPauseEnabled, boolean nextEnabled, boolean previousSelected, boolean playSelected, boolean nextSelected) {
        this.header = header;
        this.title = title;
        this.subTitle1 = subTitle1;
        this.subTitle2 = subTitle2;
        this.provider = provider;
        this.duration = duration;
        this.art = art;
        this.previousEnabled = previousEnabled;
        this.playPauseEnabled = playPauseEnabled;
        this.nextEnabled = nextEnabled;
        this.previousSelected = previousSelected;
        this.playSelected = playSelected;
        this.nextSelected = nextSelected;
    }


    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle1() {
        return subTitle1;
    }

    public String getSubTitle2() {
        return subTitle2;
    }

    public String getProvider() {
        return provider;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns the stored LPAVSImage reference, which is null if the constructor or setArt received
     * null.
     */
    public LPAVSImage getArt() {
        return art;
    }

    public boolean isPreviousEnabled() {
        return previousEnabled;
    }

    public boolean isPlayPauseEnabled() {
        return playPauseEnabled;
    }

    public boolean isNextEnabled() {
        return nextEnabled;
    }

    public boolean isPreviousSelected() {
        return previousSelected;
    }

    public boolean isPlaySelected() {
        return playSelected;
    }

    public boolean isNextSelected() {
        return nextSelected;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle1(String subTitle1) {
        this.subTitle1 = subTitle1;
    }

    public void setSubTitle2(String subTitle2) {
        this.subTitle2 = subTitle2;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setArt(LPAVSImage art) {
        this.art = art;
    }

    public void setPreviousEnabled(boolean previousEnabled) {
        this.previousEnabled = previousEnabled;
    }

    public void setPlayPauseEnabled(boolean playPauseEnabled) {
        this.playPauseEnabled = playPauseEnabled;
    }

    public void setNextEnabled(boolean nextEnabled) {
        this.nextEnabled = nextEnabled;
    }

    public void setPreviousSelected(boolean previousSelected) {
        this.previousSelected = previousSelected;
    }

    public void setPlaySelected(boolean playSelected) {
        this.playSelected = playSelected;
    }

    public void setNextSelected(boolean nextSelected) {
        this.nextSelected = nextSelected;
    }
}
