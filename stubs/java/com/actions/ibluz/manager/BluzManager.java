/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves: the command channel to a connected device. Each frame on the link starts with its
 * command byte: CMD_CUSTOM_DATA + data, CMD_SYSTEM_TIME + seconds since 1970 (little-endian
 * 32 bits), CMD_FOREGROUND + 1 or 0.
 */
package com.actions.ibluz.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;

public class BluzManager {
    public static final byte CMD_CUSTOM_DATA = 0x01;
    public static final byte CMD_SYSTEM_TIME = 0x02;
    public static final byte CMD_FOREGROUND = 0x03;
    private final BluzDeviceFactory.LinkDevice device;

    /** The manager is ready once the main thread runs next. */
    public BluzManager(Context context, IBluzDevice device, final BluzManagerData.OnManagerReadyListener listener) {
        this.device = (BluzDeviceFactory.LinkDevice) device;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReady();
                }
            }
        });
    }

    public void setSystemTime() {
        long t = System.currentTimeMillis() / 1000;
        send(CMD_SYSTEM_TIME, new byte[]{(byte) t, (byte) (t >> 8), (byte) (t >> 16), (byte) (t >> 24)});
    }

    public void setForeground(boolean foreground) {
        send(CMD_FOREGROUND, new byte[]{(byte) (foreground ? 1 : 0)});
    }

    public void setOnCustomDataListener(BluzManagerData.OnCustomDataListener listener) {
        device.setReceiver(listener);
    }

    public void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener listener) {
    }

    public void sendCustomData(byte[] data) {
        send(CMD_CUSTOM_DATA, data);
    }

    public void release() {
        device.setReceiver(null);
    }

    private void send(byte command, byte[] data) {
        byte[] frame = new byte[data.length + 1];
        frame[0] = command;
        System.arraycopy(data, 0, frame, 1, data.length);
        device.write(frame);
    }
}
