/*
 * Wraps an Android BluetoothDevice with a name, an address, an optional alias and an integer
 * connection state. The state starts idle and is changed only through setConnectionState, which
 * the two boolean checks read.
 */
package com.zentalia.lpvr.lpvrbean;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

public class BaseDevice {
    public static final int STATE_IDLE = 2561; //无状态
    public static final int STATE_CONNECTING = 2562; //正在连接
    public static final int STATE_CONNECTED = 2563; //已连接
    protected BluetoothDevice mBluetoothDevice;
    private String mName;
    private String mAddress;
    private int mConnectionState = STATE_IDLE; // 默认为idle状态
    private String mAlias;


    /**
     * Copies the name and address from the device once. Later calls to setName or setAddress
     * change only this object, and the name can be null if the system cannot read it.
     */
    public BaseDevice(@NonNull BluetoothDevice device) {
        mBluetoothDevice = device;
        mName = device.getName();
        mAddress = device.getAddress();
    }

    /**
     * 取得当前蓝牙设备
     *
     * @return
     */
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * 是否正在连接
     *
     * @return
     */
    public boolean isConnecting() {
        return mConnectionState == STATE_CONNECTING;
    }

    /**
     * 是否已连接
     *
     * @return
     */
    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setAlias(String mAlias) {
        this.mAlias = mAlias;
    }

    public String getAlias() {
        return mAlias;
    }

    /**
     * 设置连接状态
     *
     * @param state 被修改后的状态
     */
    public void setConnectionState(int state) {
        // Any int is accepted. A value other than the three constants makes both isConnecting and
        // isConnected return false.
        this.mConnectionState = state;
    }

    /**
     * 获取连接状态
     *
     * @return 连接状态
     */
    public int getConnectionState() {
        return mConnectionState;
    }


    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }


}
