/*
 * Offers empty default handlers for scan, discovery, connection-state, error and data callbacks,
 * so subclasses override only the events they need.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

public class DeviceListener{

    public void onStartScan() {

    }

    public void onFound(BaseDevice device) {

    }

    public void onStopScan() {

    }

    public void onStateChanged(BaseDevice device) {

    }

    public void onConnectException() {

    }

    public void onDataReceived(byte[] value) {
    }

}
