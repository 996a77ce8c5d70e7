/*
 * Receives the device information that an asynchronous request returns.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.DeviceInformation;

public interface DeviceInfoCallback {

    void onDeviceInfoReceived(DeviceInformation deviceInformation);
}
