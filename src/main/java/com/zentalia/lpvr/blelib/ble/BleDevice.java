/*
 * Wraps an Android BluetoothDevice as a BaseDevice, adding a connected flag that starts false.
 */
package com.zentalia.lpvr.blelib.ble;

import android.bluetooth.BluetoothDevice;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

public class BleDevice extends BaseDevice {
    public static final String TAG = BleDevice.class.getSimpleName();
    private boolean connected = false;

    public BleDevice(BluetoothDevice device) {
        super(device);
    }
}
