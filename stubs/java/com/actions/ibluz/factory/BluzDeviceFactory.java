/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves. The real SDK opens its own link to the chip; here the far end is a Link that a run or a
 * test installs (the device stand-in). With no Link installed no device answers and every connect
 * ends disconnected.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.manager.BluzManagerData;

public class BluzDeviceFactory {

    /** The device end of the link. */
    public interface Link {
        /** Returns whether the device accepts the link; it sends through end.receive. */
        boolean connect(BluetoothDevice device, LinkDevice end);

        void write(BluetoothDevice device, byte[] data);
    }

    public static volatile Link link;

    public static IBluzDevice getDevice(Context context, String type) {
        return new LinkDevice();
    }

    /** The app end of the link: connects through the installed Link and passes bytes both ways. */
    public static class LinkDevice implements IBluzDevice {
        private OnConnectionListener listener;
        private volatile BluetoothDevice device;
        private volatile BluzManagerData.OnCustomDataListener receiver;

        @Override
        public void setOnConnectionListener(OnConnectionListener listener) {
            this.listener = listener;
        }

        /** Connects asynchronously; the result arrives on the main thread. */
        @Override
        public void connect(final BluetoothDevice target) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Link l = link;
                    boolean ok = target != null && l != null && l.connect(target, LinkDevice.this);
                    device = ok ? target : null;
                    if (listener != null) {
                        if (ok) {
                            listener.onConnected(target);
                        } else {
                            listener.onDisconnected(target);
                        }
                    }
                }
            });
        }

        /** Called by the device end when it drops the link. */
        public void disconnect() {
            BluetoothDevice d = device;
            device = null;
            if (d != null && listener != null) {
                listener.onDisconnected(d);
            }
        }

        /** Called by the device end with the bytes it sends. */
        public void receive(byte[] data) {
            BluzManagerData.OnCustomDataListener r = receiver;
            if (r != null) {
                r.onReady(data);
            }
        }

        public void setReceiver(BluzManagerData.OnCustomDataListener receiver) {
            this.receiver = receiver;
        }

        public boolean write(byte[] data) {
            BluetoothDevice d = device;
            Link l = link;
            if (d == null || l == null) {
                return false;
            }
            l.write(d, data);
            return true;
        }
    }
}
