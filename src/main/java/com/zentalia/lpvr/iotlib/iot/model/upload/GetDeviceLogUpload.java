/*
 * Describes one logged device operation: which device and version, where it came from, when it
 * happened as a string, and a content object. Fields start null and take whatever the setters are
 * given.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

@NotProguard
public class GetDeviceLogUpload {

    private String deviceUid;
    private String activationCode;
    private String deviceVersion;
    private String origin;
    /**
     * Kept as a String, so this class fixes no time format; the caller decides how the moment is
     * written.
     */
    private String operationTime;
    private OperationContentBean operationContent;

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(String operationTime) {
        this.operationTime = operationTime;
    }

    public OperationContentBean getOperationContent() {
        return operationContent;
    }

    public void setOperationContent(OperationContentBean operationContent) {
        this.operationContent = operationContent;
    }

    /**
     * Neither this class nor its nested SetBean declares fields, so an operationContent value
     * holds no data of its own.
     */
    public static class OperationContentBean {
        public static class SetBean{

        }
    }
}
