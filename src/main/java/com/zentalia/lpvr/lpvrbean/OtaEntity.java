/*
 * Describes the result of an update check: status, project, whether a download succeeded, whether
 * an update exists, the remote main and sub versions, a release date, release notes and a list of
 * firmware URLs. Every field is filled by setters, and a new instance has status 0, both flags
 * false and all references null. ReleaseNoteBean holds the notes in two languages and is also used
 * by OtaNotifyEntity.
 */
package com.zentalia.lpvr.lpvrbean;

import java.util.List;

public class OtaEntity {

    private int status;
    private String project;
    private boolean downloadSuccess;
    private boolean hasUpdate;
    private String remoteMainVersion;
    private String remoteSubVersion;
    private String releaseDate;
    private ReleaseNoteBean releaseNote;
    /**
     * Unlike the single firmwareUrl string in OtaNotifyEntity, this is a list. The getter and
     * setter pass the same list reference through, so changes a caller makes to it are seen here.
     */
    private List<String> firmwareUrl;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public void setDownloadSuccess(boolean downloadSuccess) {
        this.downloadSuccess = downloadSuccess;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public String getRemoteMainVersion() {
        return remoteMainVersion;
    }

    public void setRemoteMainVersion(String remoteMainVersion) {
        this.remoteMainVersion = remoteMainVersion;
    }

    public String getRemoteSubVersion() {
        return remoteSubVersion;
    }

    public void setRemoteSubVersion(String remoteSubVersion) {
        this.remoteSubVersion = remoteSubVersion;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public ReleaseNoteBean getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(ReleaseNoteBean releaseNote) {
        this.releaseNote = releaseNote;
    }

    public List<String> getFirmwareUrl() { return firmwareUrl; }

    public void setFirmwareUrl(List<String> firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    @Override
    public String toString() {
        // Nested values rely on their own toString: releaseNote prints as ReleaseNoteBean{...} and
        // the list prints in bracket form, and either prints null when unset.
        return "OtaEntity{" +
                "status=" + status +
                ", project='" + project + '\'' +
                ", downloadSuccess=" + downloadSuccess +
                ", hasUpdate=" + hasUpdate +
                ", remoteMainVersion='" + remoteMainVersion + '\'' +
                ", remoteSubVersion='" + remoteSubVersion + '\'' +
                ", releaseDate='" + releaseDate + '\'' +
                ", releaseNote=" + releaseNote +
                ", firmwareUrl=" + firmwareUrl +
                '}';
    }

    /**
     * Being static nested, it can be created without an OtaEntity. It holds a zhHans text and an
     * en text.
     */
    public static class ReleaseNoteBean {
        /**
         * zhHans : Release note in Chinese
         * en : Release note in English
         */

        private String zhHans;
        private String en;

        public String getZhHans() {
            return zhHans;
        }

        public void setZhHans(String zhHans) {
            this.zhHans = zhHans;
        }

        public String getEn() {
            return en;
        }

        public void setEn(String en) {
            this.en = en;
        }

        @Override
        public String toString() {
            return "ReleaseNoteBean{" +
                    "zhHans='" + zhHans + '\'' +
                    ", en='" + en + '\'' +
                    '}';
        }
    }
}
