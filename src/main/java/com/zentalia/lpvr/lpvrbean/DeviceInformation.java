/*
 * Carries a device's main and sub version, name, project, uuid, product id, client id and client
 * secret as plain strings. They are filled in through one constructor, can be changed through
 * setters, and are all printed by toString.
 */
package com.zentalia.lpvr.lpvrbean;

public class DeviceInformation {
    /**
     * Some fields start with a capital letter, as in MainVersion and Project, and toString uses
     * these exact names as its labels.
     */
    private String MainVersion;
    private String SubVersion;
    private String DeviceName;

    private String Project;
    private String uuid;
    private String productid;
    private String clientid;
    private String clientsecret;

    /**
     * Takes eight strings in positional order. Because every parameter has the same type, swapping
     * two arguments, say productid and clientid, still compiles and stores each value in the
     * other's field.
     */
    public DeviceInformation(String mainVersion, String subVersion, String deviceName, String project, String uuid, String productid, String clientid, String clientsecret) {
        MainVersion = mainVersion;
        SubVersion = subVersion;
        DeviceName = deviceName;
        Project = project;
        this.uuid = uuid;
        this.productid = productid;
        this.clientid = clientid;
        this.clientsecret = clientsecret;
    }

    public String getMainVersion() {
        return MainVersion;
    }

    public void setMainVersion(String mainVersion) {
        MainVersion = mainVersion;
    }

    public String getSubVersion() {
        return SubVersion;
    }

    public void setSubVersion(String subVersion) {
        SubVersion = subVersion;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getClientsecret() {
        return clientsecret;
    }

    public void setClientsecret(String clientsecret) {
        this.clientsecret = clientsecret;
    }

    public String getProject() {
        return Project;
    }

    public void setProject(String project) {
        Project = project;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, and a null field prints as null, for example
        // MainVersion='null' when no version was given.
        return "DeviceInformation{" +
                "MainVersion='" + MainVersion + '\'' +
                ", SubVersion='" + SubVersion + '\'' +
                ", DeviceName='" + DeviceName + '\'' +
                ", Project='" + Project + '\'' +
                ", uuid='" + uuid + '\'' +
                ", productid='" + productid + '\'' +
                ", clientid='" + clientid + '\'' +
                ", clientsecret='" + clientsecret + '\'' +
                '}';
    }
}
