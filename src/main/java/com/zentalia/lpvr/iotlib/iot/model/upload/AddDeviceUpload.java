/*
 * Holds the data describing one device to add: identity strings, a network address, type, group
 * and version, one endpoint object and a list of child devices. Every field starts null, and
 * nothing here checks or fills values, so whatever the caller has not set stays null.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

import java.util.List;

@NotProguard
public class AddDeviceUpload {

    private String deviceName;//设备名
    private String deviceUid;//uid
    private String activationCode;//激活码
    private String macAddress;//设备无线mac地址
    private String deviceTypeId;//设备类型
    private String deviceGroupName;//设备组名
    private String deviceVersion;//设备的版本

    private EndpointsBean deviceEndpoint;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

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

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getDeviceGroupName() {
        return deviceGroupName;
    }

    public void setDeviceGroupName(String deviceGroupName) {
        this.deviceGroupName = deviceGroupName;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public EndpointsBean getDeviceEndpoint() {
        return deviceEndpoint;
    }

    public void setDeviceEndpoint(EndpointsBean deviceEndpoint) {
        this.deviceEndpoint = deviceEndpoint;
    }

    /**
     * Returns the stored list itself, not a copy, so edits through it change this object.
     */
    public List<ChildDevicesBean> getChildDevices() {
        return childDevices;
    }

    public void setChildDevices(List<ChildDevicesBean> childDevices) {
        this.childDevices = childDevices;
    }

    /**
     * Stays null until setChildDevices is called; an empty list and null are distinct states for
     * anything reading it.
     */
    private List<ChildDevicesBean> childDevices;

    /**
     * Has no fields, so each element of childDevices carries no data of its own beyond its
     * presence in the list.
     */
    public static class ChildDevicesBean {
    }
}
