/*
 * Holds an update notice: a type string, the current main and sub versions, the new main and sub
 * versions, a release date, a reboot flag, release notes and one firmware URL. All of these are
 * set through setters and printed by toString.
 */
package com.zentalia.lpvr.lpvrbean;

public class OtaNotifyEntity {

    private String type;
    private String mainVersion;
    private String subVersion;
    /**
     * The new version pair sits beside the current pair, so both versions travel in one object.
     */
    private String newMainVersion;
    private String newSubVersion;
    private String releaseDate;
    /**
     * Stays false until setReboot is called.
     */
    private boolean reboot;
    /**
     * Reuses OtaEntity.ReleaseNoteBean, so both entities share one release note shape with zhHans
     * and en texts.
     */
    private OtaEntity.ReleaseNoteBean releaseNote;
    /**
     * This entity keeps a single URL string, while OtaEntity keeps a list of them.
     */
    private String firmwareUrl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public String getSubVersion() {
        return subVersion;
    }

    public void setSubVersion(String subVersion) {
        this.subVersion = subVersion;
    }

    public String getNewMainVersion() {
        return newMainVersion;
    }

    public void setNewMainVersion(String newMainVersion) {
        this.newMainVersion = newMainVersion;
    }

    public String getNewSubVersion() {
        return newSubVersion;
    }

    public void setNewSubVersion(String newSubVersion) {
        this.newSubVersion = newSubVersion;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public boolean isReboot() {
        return reboot;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    public OtaEntity.ReleaseNoteBean getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(OtaEntity.ReleaseNoteBean releaseNote) {
        this.releaseNote = releaseNote;
    }

    public String getFirmwareUrl() {
        return firmwareUrl;
    }

    public void setFirmwareUrl(String firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    @Override
    public String toString() {
        // String fields are quoted, reboot prints bare as true or false, and releaseNote prints
        // through its own toString or as null.
        return "OtaNotifyEntity{" +
                "type='" + type + '\'' +
                ", mainVersion='" + mainVersion + '\'' +
                ", subVersion='" + subVersion + '\'' +
                ", newMainVersion='" + newMainVersion + '\'' +
                ", newSubVersion='" + newSubVersion + '\'' +
                ", releaseDate='" + releaseDate + '\'' +
                ", reboot=" + reboot +
                ", releaseNote=" + releaseNote +
                ", firmwareUrl='" + firmwareUrl + '\'' +
                '}';
    }
}
