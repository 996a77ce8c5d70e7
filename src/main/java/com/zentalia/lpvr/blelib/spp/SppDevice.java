package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager.LpBleState;
import com.zentalia.lpvr.lpvrbean.BaseDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The RFCOMM link to an SPP speaker. connect() blocks on the caller's thread; the bytes the device
 * sends are read on a thread of their own and handed to the SppManager one read at a time.
 */
public class SppDevice extends BaseDevice {
    // Standard Serial Port Profile service UUID.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final SppManager manager;
    private BluetoothSocket socket;
    private volatile OutputStream output;

    public SppDevice(SppManager manager, BluetoothDevice device) {
        super(device);
        this.manager = manager;
    }

    /**
     * Opens the socket, reports the device connected, starts the read loop and sends the voice
     * handshake, as the BLE link does once its notifications are on. A failure reports the link
     * lost. pinRequired is not used.
     */
    void connect(boolean pinRequired) {
        setConnectionState(STATE_CONNECTING);
        final BluetoothSocket s;
        try {
            s = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                socket = s;
            }
            s.connect();
            output = s.getOutputStream();
        } catch (IOException e) {
            Log.e("SPP_TAG", "spp connect failed", e);
            release();
            setConnectionState(STATE_IDLE);
            manager.setLpBleState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
            manager.onDeviceDisconnected(this);
            return;
        }
        setConnectionState(STATE_CONNECTED);
        manager.notifyStateChanged(STATE_CONNECTED, this);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(s);
            }
        }, "SppDevice-read");
        reader.setDaemon(true);
        reader.start();
        write(InstructionConstants.commandVoiceAndroid, 0, false);
    }

    private void readLoop(BluetoothSocket s) {
        byte[] buffer = new byte[4096];
        try {
            InputStream input = s.getInputStream();
            int n;
            while ((n = input.read(buffer)) > 0) {
                byte[] chunk = Arrays.copyOf(buffer, n);
                manager.handleRawData(this, chunk);
                manager.enqueueData(this, chunk);
            }
        } catch (IOException e) {
            Log.i("SPP_TAG", "spp read ended: " + e.getMessage());
        }
        synchronized (this) {
            // A socket that was released or replaced meanwhile has nothing left to report.
            if (socket != s) {
                return;
            }
        }
        setConnectionState(STATE_IDLE);
        manager.cleanupDevice(this);
        manager.onDeviceDisconnected(this);
    }

    /**
     * Writes data[offset..] to the device; false when not connected or the write fails.
     */
    boolean write(byte[] data, int offset, boolean flag) {
        OutputStream out = output;
        if (out == null || !isConnected()) {
            return false;
        }
        try {
            // Writers from several threads take turns, so frames never interleave.
            synchronized (out) {
                out.write(data, offset, data.length - offset);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            Log.e("SPP_TAG", "spp write failed", e);
            return false;
        }
    }

    /**
     * Closes the socket; the read loop then ends and reports the link lost.
     */
    synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the socket and forgets it, so the read loop ends without reporting. Safe to call
     * more than once.
     */
    synchronized void release() {
        disconnect();
        socket = null;
        output = null;
    }
}
