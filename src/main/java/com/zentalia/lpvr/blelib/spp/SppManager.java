/*
 * Drives a classic Bluetooth serial link: discovery through a broadcast receiver, one background
 * connect task at a time, and writes on a pooled thread. Discovery events and bonded devices reach
 * every registered DeviceListener as new SppDevice objects. SppDevice calls back into the
 * package-private methods to report drops, release itself and queue incoming byte arrays. Queued
 * arrays are drained one per task on the event executor, and each task schedules the next,
 * splitting length-prefixed frames before passing them to handleReceivedData. pendingFlag is set
 * by disconnect and cleared when a connect task starts, and it decides whether a drop triggers
 * reconnection.
 */
package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.utility.ThreadPoolUtil;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager.LpBleState;
import com.zentalia.lpvr.blelib.ota.BESOtaManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpLintener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @Description: 管理类
 */
public class SppManager extends LPAVSBTManager {
    // Filled on the Bluetooth read thread, drained on the event executor.
    private List<byte[]> pendingPackets = Collections.synchronizedList(new ArrayList<byte[]>());
    public static final String logPrefix = SppManager.class.getSimpleName() + " : ";

    public SppManager(Context context, HfpLintener hfpLintener) {
        super(context, hfpLintener);
    }

    @Override
    public void startScan() {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            if (!receiverRegistered) {
                receiverRegistered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                context.registerReceiver(discoveryReceiver, filter);
            }
            Log.i("SPP_TAG", "start spp scan");
            bluetoothAdapter.startDiscovery();
        }
    }


    @Override
    public void stopScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    public void sendData(final byte[] data) {
        // The write runs on the cached pool so the caller does not wait on the socket. The result
        // is only logged, so a false return (no current SppDevice) never reaches the caller.
        ThreadPoolUtil.getInstance().getCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                boolean sendDataResult = SppManager.this.sendPacket(data, 0, false);
                Log.e("SPP_TAG", "sendDataResult === " + sendDataResult);
            }
        });
    }

    @Override
    public void connect(BaseDevice baseDevice) {
        // The call is ignored when the adapter or device is null, or when the device is already
        // connected or connecting. Otherwise the device becomes currentDevice and the state
        // becomes CONNECTING even if a task is already running; in that case no second task
        // starts.
        if (bluetoothAdapter != null && baseDevice != null && !baseDevice.isConnected() && !baseDevice.isConnecting()) {
            Log.i("SPP_TAG", "start spp connect");
            this.currentDevice = baseDevice;
            setLpBleState(LpBleState.LP_BLE_STATE_CONNECTING);
            // An AsyncTask instance can execute only once, so a new one is built whenever the
            // previous one was cleared in onPostExecute or onCancelled.
            if (connectTask == null || connectTask.isCancelled()) {
                connectTask = new BtActionTask();
            }

            // Only one connect task runs at a time; clearing pendingFlag re-enables the reconnect
            // in onDeviceDisconnected.
            if (!taskRunning) {
                taskRunning = true;
                pendingFlag = false;
                connectTask.execute(new Void[0]);
            }

        }
    }

    @Override
    public void disconnect() {
        if (this.currentDevice != null && this.currentDevice instanceof SppDevice) {
            // Marks the disconnect as requested so onDeviceDisconnected does not connect again.
            this.pendingFlag = true;
            ((SppDevice) this.currentDevice).disconnect();
        }
    }

    /**
     * True from the moment connect starts a task until that task's onPostExecute or onCancelled.
     */
    private boolean taskRunning;
    private BtActionTask connectTask;
    private boolean receiverRegistered;//广播注册标识
    /**
     * Passed to SppDevice.connect; it is never assigned in this class, so it stays false.
     */
    private boolean pinRequired;

    /**
     * Translates discovery broadcasts into DeviceListener callbacks: scan start, each found device
     * and scan stop.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(SppManager.logPrefix, "action:" + action);

            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    Iterator<DeviceListener> startIterator = SppManager.this.listeners.iterator();

                    DeviceListener listener;
                    while (startIterator.hasNext()) {
                        listener = startIterator.next();
                        listener.onStartScan();
                    }

                    // Right after the start callbacks, every bonded device is reported through
                    // onFound before discovery finds anything.
                    if (SppManager.this.bluetoothAdapter != null) {
                        Set<BluetoothDevice> bondedDevices = SppManager.this.bluetoothAdapter.getBondedDevices();
                        if (bondedDevices != null && !bondedDevices.isEmpty()) {
                            Iterator<BluetoothDevice> bondedIterator = bondedDevices.iterator();

                            while (bondedIterator.hasNext()) {
                                BluetoothDevice bondDevice = bondedIterator.next();
                                Iterator<DeviceListener> listenerIterator = SppManager.this.listeners.iterator();

                                while (listenerIterator.hasNext()) {
                                    DeviceListener bondedListener = listenerIterator.next();
                                    // A separate SppDevice is built for each listener, so two
                                    // listeners receive different objects for the same device.
                                    bondedListener.onFound(new SppDevice(SppManager.this, bondDevice));
                                }
                            }
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice scanDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Iterator<DeviceListener> foundIterator = SppManager.this.listeners.iterator();

                    while (foundIterator.hasNext()) {
                        DeviceListener foundListener = foundIterator.next();
                        // Devices with an empty or null name are skipped. The check sits inside
                        // the loop, so with no listeners no SppDevice is built.
                        if (scanDevice != null && !TextUtils.isEmpty(scanDevice.getName())) {
                            foundListener.onFound(new SppDevice(SppManager.this, scanDevice));
                        }
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // Resetting the flag here lets the next startScan register the receiver again.
                    if (SppManager.this.receiverRegistered) {
                        SppManager.this.receiverRegistered = false;
                        SppManager.this.context.unregisterReceiver(SppManager.this.discoveryReceiver);
                    }

                    Iterator<DeviceListener> finishIterator = SppManager.this.listeners.iterator();

                    while (finishIterator.hasNext()) {
                        DeviceListener finishListener = finishIterator.next();
                        finishListener.onStopScan();
                    }
            }

        }
    };

    public boolean sendPacket(byte[] data, int offset, boolean b) {
        // Returns false when there is no current device or it is not an SppDevice; otherwise the
        // result of SppDevice.write.
        return this.currentDevice != null && this.currentDevice instanceof SppDevice ? ((SppDevice) this.currentDevice).write(data, offset, b) : false;
    }

    private class BtActionTask extends AsyncTask<Void, Void, Void> {
        private BtActionTask() {
        }

        protected Void doInBackground(Void... params) {
            SppManager.this.taskRunning = true;
            // Discovery is cancelled before the connect call made on the background thread.
            SppManager.this.stopScan();
            if (SppManager.this.currentDevice != null && SppManager.this.currentDevice instanceof SppDevice) {
                Log.i("SPP_TAG", "spp connecting");
                ((SppDevice) SppManager.this.currentDevice).connect(SppManager.this.pinRequired);
            }
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
            SppManager.this.taskRunning = false;
            SppManager.this.connectTask = null;
        }

        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            // Clearing both lets the next connect build a new task and run it.
            SppManager.this.taskRunning = false;
            SppManager.this.connectTask = null;
        }
    }

    /**
     * Reports the idle state while holding getLocker. It then reconnects to currentDevice unless
     * disconnect set pendingFlag or isBleEnable returns true, and connect still skips a device
     * that is connected or connecting.
     */
    void onDeviceDisconnected(SppDevice sppDevice) {
        if (sppDevice != null) {
            synchronized (this.getLocker()) {
                this.notifyStateChanged(BaseDevice.STATE_IDLE, sppDevice);
            }

            if (!this.pendingFlag && !this.isBleEnable()) {
                this.connect(this.currentDevice);
            }
        }
    }

    /**
     * Every listener receives currentDevice, not the sppDevice argument. connectionState only
     * decides whether the OTA failure hook runs.
     */
    void notifyStateChanged(int connectionState, SppDevice sppDevice) {
        Iterator<DeviceListener> listenerIterator = this.listeners.iterator();

        while (listenerIterator.hasNext()) {
            DeviceListener listener = listenerIterator.next();
            listener.onStateChanged(this.currentDevice);
        }

        // The idle state also reports a failed upgrade to a BES OTA manager, if one is set.
        if (connectionState == BaseDevice.STATE_IDLE) {
            LPAVSOTAManager otaManager = LPAVSManager.getInstance(this.context).getLpavsotaManager();
            if (otaManager != null && otaManager instanceof BESOtaManager) {
                ((BESOtaManager) otaManager).onUpgradeFailed();
            }
        }

    }

    void cleanupDevice(SppDevice sppDevice) {
        // A null device is ignored.
        if (sppDevice != null) {
            sppDevice.release();
        }
    }

    void enqueueData(SppDevice sppDevice, byte[] data) {
        // Arrays shorter than two bytes are dropped, so the drain can always read the two marker
        // bytes at indexes 0 and 1.
        if (data != null && data.length >= 2) {
            this.pendingPackets.add(data);
            this.processPendingPackets();
        }
    }

    void handleRawData(SppDevice sppDevice, byte[] data) {
    }

    /**
     * Segment size is a little-endian 16-bit length at offset+2 and offset+3, plus the 4-byte
     * header. For example, bytes 0x05 and 0x01 give 5 + 1*256 + 4 = 265.
     */
    private static int readSegmentLength(byte[] packet, int offset) {
        return (packet[offset + 2] & 0xFF) + (packet[offset + 3] & 0xFF) * 256 + 4;
    }

    /**
     * 依次取出队列中的数据；以 0xFF 0xFF 开头的直接交给监听者，
     * 其余按 [类型, ?, 长度低位, 长度高位, 数据...] 拆包后处理。
     */
    private void processPendingPackets() {
        ThreadPoolUtil.getInstance().getEventExecutor().execute(new Runnable() {
            public void run() {
                // An empty queue ends the chain. Otherwise one array is removed and the finally
                // block schedules the next task, even after an error.
                if (!SppManager.this.pendingPackets.isEmpty()) {
                    try {
                        byte[] pendingPacket = SppManager.this.pendingPackets.remove(0);
                        if (pendingPacket != null && pendingPacket.length != 0) {
                            Iterator<DeviceListener> listenerIterator;
                            DeviceListener listener;
                            // A byte of -1 is 0xFF, so arrays that start with two 0xFF bytes skip
                            // frame parsing and go whole to every listener's onDataReceived.
                            if (pendingPacket[0] == -1 && pendingPacket[1] == -1) {
                                listenerIterator = SppManager.this.listeners.iterator();

                                while (listenerIterator.hasNext()) {
                                    listener = listenerIterator.next();
                                    listener.onDataReceived(pendingPacket);
                                }
                            } else {

                                Log.i("SPP_TAG", SppManager.logPrefix + "spp接收到的数据 === " + Arrays.toString(pendingPacket));
                                int n = 0;
                                int segmentLength = readSegmentLength(pendingPacket, n);
                                // Splits back-to-back frames until one ends exactly at the array's
                                // end. Example: in a 12-byte array whose first header gives 7,
                                // bytes 0 to 6 are handled, and if the header at offset 7 gives 5
                                // (equal to the 5 bytes left), the loop exits. A frame claiming
                                // more than remains logs an error and drops the rest, but frames
                                // already handled stay handled.
                                while (segmentLength != pendingPacket.length - n) {
                                    if (segmentLength >= pendingPacket.length - n) {
                                        Log.e("AVS_TAG", "error data");
                                        return;
                                    }
                                    byte[] payload = Arrays.copyOfRange(pendingPacket, n, n + segmentLength);
                                    SppManager.this.handleReceivedData("SPP", payload);
                                    n += segmentLength;
                                    segmentLength = readSegmentLength(pendingPacket, n);
                                }

                                // The last frame, which fills exactly the rest of the array.
                                byte[] payload = Arrays.copyOfRange(pendingPacket, n, n + segmentLength);
                                SppManager.this.handleReceivedData("SPP", payload);
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions, including a header read past the end of the array, are
                        // printed, and the finally block still moves on to the next queued array.
                        e.printStackTrace();
                    } finally {
                        SppManager.this.processPendingPackets();
                    }

                }
            }
        });
    }
}
