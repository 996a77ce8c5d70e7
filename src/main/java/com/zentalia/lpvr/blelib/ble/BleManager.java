/*
 * Connects to the one BLE device whose address, the inherited deviceAddress, shows up in an
 * advertising record, and brings it to the point where voice data flows. The scan callback finds
 * that address in the raw record and checks a customer id in the record's manufacturer data. After
 * discovery, handleGattServices chooses a codec from which configured service matched, records the
 * write characteristic and queues notify characteristics for the handler chain. The GATT
 * callbacks, the scan callback and the handler all share currentDevice, the gatt field, the notify
 * list and pendingFlag. Unrequested drops retry or rescan; disconnect() sets pendingFlag first so
 * the rescan is skipped.
 */
package com.zentalia.lpvr.blelib.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.utility.ThreadPoolUtil;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager.LpBleState;
import com.zentalia.lpvr.blelib.utils.HexUtil;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpLintener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Manages one BLE link at a time. Connection setup runs as a chain: scan for deviceAddress,
 * connect, discover services, request MTU, enable notifications one per second, then send the
 * voice command. State changes and listener calls are posted to handler on the main looper.
 */
public class BleManager extends LPAVSBTManager {

    public static final int REQUEST_ENABLE_BT = 0x01;// 打开蓝牙requestCode

    /**
     * Message codes for handler; they only need to differ from each other.
     */
    public static final int BT_CONNECT_TIMEOUT = 0x3E7; //999
    public static final int GET_DEVICE_INFO = 0x309; //777
    public static final int ENABLED_NOTIFY = 0x14D;//333
    /**
     * Devices listed during the current scan; each startScan clears it, and containsDevice checks
     * addresses under its lock so an address is listed once per scan.
     */
    private final ArrayList<BaseDevice> scanDevices = new ArrayList<>();
    private BluetoothGatt gatt;
    /**
     * True from startScan until stopScan; stopScan does nothing while it is false, so the scanner
     * stop and onStopScan happen at most once per scan.
     */
    private boolean scanning;
    private BleScanCallback scanCallback = new BleScanCallback();
    /**
     * Lets the already connected current device be reported to listeners once, on the first listed
     * result of each scan.
     */
    private boolean firstScanResult = true;
    /**
     * Used by writeData; when several characteristics match BleConfig.getCharacteristicUuids(),
     * the last one handled is kept here.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private List<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();    // All available Characteristics that can receive data
    /**
     * Position of the next notify characteristic to enable; once it reaches the list size the
     * ENABLED_NOTIFY step sends the voice command instead.
     */
    private int notifyIndex = 0;
    /**
     * Address handed to enableNotification; it is set whenever service handling leaves the notify
     * list non-empty.
     */
    private String notifyAddress;
    private String discoveredAddress;

    /**
     * After a service matches index 0, 1 or 2 of BleConfig.getServiceUuids(), exactly one of these
     * three is true; all three stay false until such a match.
     */
    private boolean actions;
    private boolean bes;
    private boolean sbc;

    private boolean filtrate;
    /**
     * Write characteristic kept per device address; disconnect(String) removes the entry for that
     * address.
     */
    private Map<String, BluetoothGattCharacteristic> characteristicMap = new HashMap<>();

    public BleManager(@NonNull Context context, HfpLintener hfpListener) {
        super(context, hfpListener);
    }

    public void setFiltrate(boolean filtrate) {
        this.filtrate = filtrate;
    }

    public boolean isActions() {
        return actions;
    }

    public boolean isBes() {
        return bes;
    }

    public boolean isSbc() {
        return sbc;
    }

    /**
     * Main-looper handler. GATT and scan callbacks post the listener calls, retries and notify
     * steps here, so those run on the main thread in the order they were posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // LE connection timeout
                case BT_CONNECT_TIMEOUT:
                    // A timeout that fires after the link has connected reports nothing.
                    if (getState() != LpBleState.LP_BLE_STATE_CONNECTED) {
                        setLpBleState(LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT);
                    }
                    break;
                case GET_DEVICE_INFO:
                    break;
                case ENABLED_NOTIFY: //打开notify指令
                    // Each message enables one characteristic, and enableNotification schedules
                    // the next message 1 s later. For example, with two notify characteristics the
                    // enables happen about 1 s and 2 s after service handling, and the voice
                    // command goes out at about 3 s.
                    if (notifyCharacteristics != null && !notifyCharacteristics.isEmpty() && notifyIndex < notifyCharacteristics.size()) {
                        enableNotification(notifyAddress, notifyCharacteristics.get(notifyIndex++), true);
                    } else {

                        // Every notify characteristic is now enabled, so setup is complete: the
                        // voice command is written and the 60 s connect timeout is cancelled, so
                        // it can no longer report a timeout.
                        sendData(InstructionConstants.commandVoiceAndroid);

                        if (handler.hasMessages(BT_CONNECT_TIMEOUT))
                            handler.removeMessages(BT_CONNECT_TIMEOUT);

                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Scanning needs Bluetooth on and a non-empty deviceAddress; from Android M on it also needs
     * ACCESS_FINE_LOCATION granted and checkGPSIsOpen to pass.
     */
    private boolean isScanReady() {
        return isBleEnable() &&
                !TextUtils.isEmpty(deviceAddress) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkGPSIsOpen()));
    }

    /**
     * Retries itself every 1 s on the handler until isScanReady passes, then starts a low-power
     * scan filtered by service UUID. It does nothing when bluetoothAdapter is null, or when the
     * device is already connecting or connected.
     */
    @Override
    public void startScan() {
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (bluetoothAdapter != null) {
            if (!isScanReady()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScan();
                    }
                }, 1000);
                return;
            } else {        // 强制终止扫描
                // SystemClock.sleep blocks the calling thread for 200 ms between stopping the old
                // scan and starting the new one.
                if (isScanning()) {
                    this.stopScan();
                    Log.i("Scan ==== ", "Scaning");
                    // 等待200ms
                    SystemClock.sleep(200);
                }
            }
            // A new scan starts only while the device is neither connecting nor connected; in
            // those two states the call does nothing more.
            if (!TextUtils.isEmpty(deviceAddress) && (getState() != LpBleState.LP_BLE_STATE_CONNECTING) && (getState() != LpBleState.LP_BLE_STATE_CONNECTED)) {
                // The timer restarts on each scan, so the 60 s limit counts from the latest scan
                // and covers the connect and the whole notify chain, until ENABLED_NOTIFY or a
                // rejected customer id cancels it.
                if (handler.hasMessages(BT_CONNECT_TIMEOUT)) {
                    handler.removeMessages(BT_CONNECT_TIMEOUT);
                }
                //发送开始连接超时
                handler.sendEmptyMessageDelayed(BT_CONNECT_TIMEOUT, 60000);
                Log.i("BLE_TAG", "BleManager : StartScan");
                // Reset on every scan, so the device list and the one-time report of the connected
                // device start fresh.
                firstScanResult = true;
                scanning = true;
                scanDevices.clear();
                List<ScanFilter> filters = new ArrayList<>();
                // Builds one filter per service UUID; Android passes a result that matches any
                // filter in the list.
                for (UUID uuid : BleConfig.getServiceUuids()) {
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
                }
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.startScan(filters, settings, scanCallback);
                }
                for (DeviceListener deviceListener : listeners) {
                    deviceListener.onStartScan();
                }
            }
        }
    }

    /**
     * Calls after the first do nothing until startScan sets scanning again.
     */
    @Override
    public void stopScan() {
        if (scanning && bluetoothAdapter != null) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            Log.i("BLE_TAG", "BleManager : StopScan");
            scanning = false;
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
            for (DeviceListener deviceListener : listeners) {
                deviceListener.onStopScan();
            }
        }
    }

    /**
     * Returns the live list itself, which the next startScan clears and which scan results append
     * to.
     */
    public List<BaseDevice> getScanBleDevice() {
        return scanDevices;
    }

    /**
     * Matches devices by address string; a null device counts as absent.
     */
    private boolean containsDevice(BluetoothDevice device) {
        if (device != null) {
            synchronized (scanDevices) {
                for (BaseDevice baseDevice : scanDevices) {
                    if (baseDevice.getAddress().equals(device.getAddress())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isScanning() {
        return scanning;
    }


    /**
     * Queues the write on the upload executor, so the caller never waits on the GATT write. Data
     * is written only when currentDevice is a BleDevice, and the result is only logged. The task
     * then holds its thread for 20 ms before it finishes.
     */
    @Override
    public void sendData(byte[] data) {
        ThreadPoolUtil.getInstance().getUploadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean sendDataResult = false;
                if (currentDevice != null && (currentDevice instanceof BleDevice)) {
                    String gattAddress = currentDevice.getAddress();
                    sendDataResult = writeData(gattAddress, data); // writeCharacteristic
                }
                Log.e("BLE_TAG", "write data: " + Arrays.toString(data));
                Log.e("BLE_TAG", "sendDataResult === " + sendDataResult);
                SystemClock.sleep(20);
            }
        });

    }

    /**
     * Stops scanning, disconnects a different device that is still connected, and makes baseDevice
     * current. It clears pendingFlag so that a later unrequested drop triggers a retry or rescan.
     * A null device is ignored.
     */
    @Override
    public void connect(BaseDevice baseDevice) {
        if (isScanning()) {
            stopScan();
        }
        if (baseDevice != null) {
            if (currentDevice != null && !currentDevice.getAddress().equals(baseDevice.getAddress()) && currentDevice.isConnected()) {
                disconnect();
            }
            currentDevice = baseDevice;
            pendingFlag = false;
            connect(baseDevice.getAddress());
        }
    }

    /**
     * Sets pendingFlag before disconnecting so the disconnect callback skips the automatic rescan;
     * nothing happens unless the current device reports connected.
     */
    @Override
    public void disconnect() {
        if (currentDevice != null && currentDevice.isConnected()) {
            Log.i("BLE_TAG", "BleManager : disconnect");
            pendingFlag = true;
            disconnect(currentDevice.getAddress());
        }
    }

    /**
     * Refreshes the client's cached service table through refreshDeviceCache, then closes it; the
     * gatt field keeps its reference afterwards.
     */
    public void close() {
        if (gatt != null) {
            refreshDeviceCache();
            gatt.close();
        }
    }

    /**
     * BluetoothGatt.refresh is not in the public SDK, so it is reached by reflection; any failure,
     * such as the method being absent, is logged and ignored.
     */
    synchronized private void refreshDeviceCache() {
        try {
            Method method = BluetoothGatt.class.getMethod("refresh");
            if (method != null && gatt != null) {
                boolean success = (Boolean) method.invoke(gatt);
                Log.i("BLE_TAG", "refreshDeviceCache, is success:  " + success);
            }
        } catch (Exception e) {
            Log.i("BLE_TAG", "exception occur while refreshing device: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * For each service listed in BleConfig, sizes the decoder from the service's index, stores the
     * write characteristic and collects notify characteristics, then schedules the notify chain.
     * Services that are not listed are skipped, and a null list does nothing.
     */
    private void handleGattServices(String gattAddress, List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        //display all services for current genericle
        for (BluetoothGattService gattService : gattServices) {
            boolean validService = false;
            String service_uuid = gattService.getUuid().toString();
            Log.d("BleManager", "displayGattServices: " + service_uuid);
            // UUID strings compare case-insensitively, and the break keeps the first matching
            // index.
            for (int i = 0; i < BleConfig.getServiceUuids().length; i++) {
                String serviceUuid = BleConfig.getServiceUuids()[i].toString();
                if (serviceUuid.equalsIgnoreCase(service_uuid)) {
                    validService = true;
                    int decodeSize = 0;
                    // The index decides the decode size passed to initDecodeData: 0 gives 40, 1
                    // gives 200 and 2 gives 64. A match at index 3 or later passes 0 and leaves
                    // the three flags unchanged.
                    if (i == 0) {
                        actions = true;
                        bes = false;
                        sbc = false;
                        System.out.println("ACTIONS...");
                        decodeSize = 40;
                    } else if (i == 1) {
                        actions = false;
                        bes = true;
                        sbc = false;
                        System.out.println("BES...");
                        decodeSize = 200;
                    } else if (i == 2) {
                        actions = false;
                        bes = false;
                        sbc = true;
                        System.out.println("SBC...");
                        decodeSize = 64;
                    }
                    LPAVSManager.getInstance(context).initDecodeData(decodeSize);
                    break;
                }
            }
            if (!validService) {
                continue;
            }
            Log.d("BleManager", "service_uuid: " + service_uuid);
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                String uuid_chara = characteristic.getUuid().toString(); //获得特征的uuid
                int charaProp = characteristic.getProperties();
                boolean isWrite = false;
                // A characteristic listed in BleConfig.getCharacteristicUuids() is treated as the
                // write channel even if it can notify; only the other characteristics with
                // PROPERTY_NOTIFY join the notify list.
                for (UUID uuid : BleConfig.getCharacteristicUuids()) {
                    if (uuid.toString().equalsIgnoreCase(uuid_chara)) {
                        isWrite = true;
                    }
                }
                if (isWrite) {
                    Log.e("mWriteCharacteristic", uuid_chara);
                    characteristicMap.put(gattAddress, characteristic);
                    this.writeCharacteristic = characteristic;
                } else if(((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                    Log.d("notifyuuid", uuid_chara);
                    notifyCharacteristics.add(characteristic);
                }
            }
            // The list accumulates across services in one pass. Once it is non-empty, each later
            // matching service restarts the 1 s delay, so the chain starts 1 s after the last such
            // service is handled.
            if (notifyCharacteristics != null && !notifyCharacteristics.isEmpty()) {
                notifyAddress = gattAddress;
                if (handler.hasMessages(ENABLED_NOTIFY)) {
                    handler.removeMessages(ENABLED_NOTIFY);
                }
                this.handler.sendEmptyMessageDelayed(ENABLED_NOTIFY, 1000);
                Log.e("setCharaNotification", "setCharaNotification");
            }
        }
    }

    /**
     * Returns null until a successful discovery sets the gatt field.
     */
    private List<BluetoothGattService> getSupportedGattServices() {
        return gatt == null ? null : gatt.getServices();
    }

    /**
     * Callbacks that move the setup forward post their follow-up work to handler;
     * onServicesDiscovered also sets the device state directly.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i("BLE_TAG", "BluetoothGattCallback : onConnectionStateChange"
                    + "\nstatus: " + status + "\nnewState: " + newState + "\ncurrentThread: " + Thread.currentThread().getId());
            if (currentDevice != null) {
                // A link-level connect is not yet "connected" here; the device is marked connected
                // only after discovery succeeds.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Closes and resets the info state on any disconnect. A drop while connecting
                    // retries at once. A drop after connecting reports state 1 and rescans after 1
                    // s unless disconnect() was requested. A client not yet in the gatt field is
                    // closed too.
                    close();
                    if (gatt != BleManager.this.gatt) {
                        gatt.close();
                    }
                    // The pending info buffer and info callbacks are dropped on every disconnect,
                    // so a reconnect starts without leftover partial data.
                    infoBuffer = null;
                    infoReceived = false;
                    infoCallbacks.clear();
                    if (currentDevice.isConnecting()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectFailed");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                currentDevice.setConnectionState(BaseDevice.STATE_IDLE); // connect failed
                                connect(currentDevice);
                            }
                        });
                    } else if (currentDevice.isConnected()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectException");
                        // Try to reconnect device when exception disconnect
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                currentDevice.setConnectionState(BaseDevice.STATE_IDLE); // connect failed
                                setLpBleState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                                if (!pendingFlag) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startScan();
                                        }
                                    }, 1000);
                                }
                            }
                        });
                    }
                }
                // Listeners hear every state change, including the link-level connect before
                // discovery. On a drop this is posted after the retry or rescan runnable, so it
                // runs after it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceListener deviceListener : listeners) {
                            deviceListener.onStateChanged(currentDevice);
                        }
                    }
                });
            }
        }

        // On success this gatt becomes the field used by writes, disconnect and close, and the
        // device is reported connected before the MTU and notifications are set up.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i("BLE_TAG", "BluetoothGattCallback\uff1aonServicesDiscovered" + " \nstatus: " + status + "\ncurrentThread: " + Thread.currentThread().getId());
            if (currentDevice != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BleManager.this.gatt = gatt;
                    discoveredAddress = deviceAddress;
                    currentDevice.setConnectionState(BaseDevice.STATE_CONNECTED); // services discovered
                    setLpBleState(LpBleState.LP_BLE_STATE_CONNECTED);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the MTU request is accepted, service handling waits for
                            // onMtuChanged; when it is refused, or the platform predates Lollipop,
                            // services are handled at once. Both paths clear the notify list and
                            // index first.
                            if (!requestMtu(gatt)) {
                                notifyCharacteristics.clear();
                                notifyIndex = 0;
                                handleGattServices(gatt.getDevice().getAddress(), getSupportedGattServices());
                            }
                        }
                    });
                } else {
                    // Failed discovery closes the gatt, and this client if it is another; the same
                    // retry rules as a disconnect apply, but without the rescan.
                    close();
                    if (gatt != BleManager.this.gatt) {
                        gatt.close();
                    }
                    if (currentDevice.isConnecting()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectFailed");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                currentDevice.setConnectionState(BaseDevice.STATE_IDLE); // connect failed
                                connect(currentDevice);
                            }
                        });
                    } else if (currentDevice.isConnected()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectException");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                currentDevice.setConnectionState(BaseDevice.STATE_IDLE); // connect failed
                                setLpBleState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                            }
                        });
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (DeviceListener deviceListener : listeners) {
                                deviceListener.onStateChanged(currentDevice);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Every notification value from any enabled characteristic goes to the base-class
            // handler, tagged BLE.
            handleReceivedData("BLE", characteristic.getValue());
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Continues setup whatever mtu or status is reported. It reads services from the
            // stored gatt field and takes the address from this callback's client.
            super.onMtuChanged(gatt, mtu, status);
            Log.i("BLE_TAG", "BleManager : onMtuChanged" + mtu);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCharacteristics.clear();
                    notifyIndex = 0;
                    if (BleManager.this.gatt != null) {
                        handleGattServices(gatt.getDevice().getAddress(), BleManager.this.gatt.getServices());
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BluetoothGattCallback :", "onCharacteristicRead");
            Log.d("BleManager", "onCharacteristicRead:" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // The write outcome is only logged; sendData's caller never learns it.
            Log.i("BluetoothGattCallback :", "onCharacteristicWrite");
            Log.i("BleManager", gatt.getDevice().getAddress() + " -- onCharacteristicWrite: " + status);
        }


        // Characteristic notification
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only logged; the notify chain advances on its 1 s timer, not on this result.
            Log.i("BluetoothGattCallback :", "onDescriptorWrite");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i("BluetoothGattCallback :", "onDescriptorRead");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.i("BluetoothGattCallback :", "onReadRemoteRssi");
        }
    };


    /**
     * Looks for deviceAddress in each raw advertising record and connects to the first record that
     * contains it and passes the customer id check. Results whose record has no bytes are listed
     * to listeners as found devices instead.
     */
    private class BleScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result != null) {
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                System.out.println("rssi === " + rssi);
                if (device != null) {
                    ScanRecord scanRecord = result.getScanRecord();
                    if (null != scanRecord) {
                        byte[] recordBytes = scanRecord.getBytes();
                        BleDevice bleDevice = new BleDevice(device);
                        if (recordBytes != null && recordBytes.length != 0) {
                            String s = HexUtil.formatHexString(recordBytes, false);
                            // deviceAddress is matched as a substring of the hex text of the whole
                            // record, so it must appear in that same hex form.
                            if (!TextUtils.isEmpty(deviceAddress) && s.contains(deviceAddress)) {
                                // Scanning stops as soon as a matching record appears, before the
                                // record is parsed, so a record that fails the checks below also
                                // ends the scan.
                                BleManager.this.stopScan();
                                System.out.println(s);
                                try {
                                    // walk the advertising structures until the manufacturer-specific (0xFF) one
                                    int i = Integer.parseInt(s.substring(0, 2), 16);
                                    System.out.println("len === " + i);
                                    // Each structure is one length byte followed by that many
                                    // bytes, the first being its type, so the next structure
                                    // starts (length+1) bytes on. For example, with s =
                                    // "0201060AFF…": length 2 and type 01 skip 3 bytes to "0AFF…",
                                    // where length 10 and type FF stop the loop.
                                    while (!s.substring(2, 4).toUpperCase().equals("FF")) {
                                        s = s.substring((++i) * 2);
                                        System.out.println(s);
                                        i = Integer.parseInt(s.substring(0, 2), 16);
                                        System.out.println("len === " + i);
                                    }
                                    // Keeps only the manufacturer structure, length byte included;
                                    // in the example that is 11 bytes, 22 hex characters, so the
                                    // address and id are read from this structure alone.
                                    s = s.substring(0, (++i) * 2);
                                    System.out.println(s);
                                    // The id check runs only when exactly 8 hex characters follow
                                    // deviceAddress; any other split leaves the device accepted.
                                    String[] parts = s.split(deviceAddress);
                                    boolean accepted = true;
                                    if (parts.length == 2 && parts[1].length() == 8) {
                                        // customer_id holds decimal ids separated by commas; an
                                        // empty string accepts every device.
                                        String customerIds = context.getString(R.string.customer_id);
                                        if (!TextUtils.isEmpty(customerIds)) {
                                            accepted = false;
                                            String[] ids = customerIds.split(",");
                                            for (String id : ids) {
                                                System.out.println(id);
                                                // The id is the last two of those four bytes read
                                                // low byte first. For "AABB3412" the code builds
                                                // "1234", which is 4660, and accepts if that equals
                                                // a listed id. A listed id of 12 accepts any device.
                                                if (Integer.parseInt(parts[1].substring(6) + parts[1].substring(4, 6), 16) == Integer.parseInt(id) || Integer.parseInt(id) == 12) {
                                                    accepted = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // A rejected device cancels the timeout and reports the
                                    // invalid state instead, so no timeout follows it.
                                    if (accepted) {
                                        connect(bleDevice);
                                    } else {
                                        if (handler.hasMessages(BT_CONNECT_TIMEOUT)) {
                                            handler.removeMessages(BT_CONNECT_TIMEOUT);
                                        }
                                        setLpBleState(LpBleState.LP_BLE_STATE_INVALID); // customer id mismatch
                                    }
                                    // Returning here keeps a record that contains the address out
                                    // of scanDevices and away from onFound.
                                    return;
                                } catch (Exception e) {
                                    // A record with no 0xFF structure, or with unparsable hex or
                                    // id text, ends up here. The error is logged and no connection
                                    // is made from this record, with scanning already stopped.
                                    Log.e("BLE_TAG", "搜索设备错误...");
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // This listing path runs only for records without bytes; the connected
                            // current device is reported once per scan, before any new addresses.
                            if (firstScanResult && currentDevice != null && currentDevice.isConnected()) {
                                for (DeviceListener deviceListener : listeners) {
                                    deviceListener.onFound(currentDevice);
                                }
                                firstScanResult = false;
                            }

                            if (!containsDevice(device)) {
                                for (DeviceListener deviceListener : listeners) {
                                    deviceListener.onFound(bleDevice);
                                }
                                scanDevices.add(bleDevice);
                            }
                            super.onScanResult(callbackType, result);
                        }
                    }
                }
            }


        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    }

    /**
     * Posts the connecting state and listener update, then opens a direct GATT connection, forcing
     * LE transport from M on. Returns false when the adapter or address is missing or when
     * connectGatt returns null. The new client is not stored here; it reaches the gatt field only
     * through onServicesDiscovered.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w("BLE_TAG", "BleManager : BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d("BLE_TAG", "BleManager : no device");
            return false;
        }
        try {
            // Posting keeps the state change on the main thread even when connect runs from a GATT
            // or scan callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (currentDevice != null) {
                        currentDevice.setConnectionState(BaseDevice.STATE_CONNECTING);
                        setLpBleState(LpBleState.LP_BLE_STATE_CONNECTING);
                        for (DeviceListener deviceListener : listeners) {
                            deviceListener.onStateChanged(currentDevice);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        BluetoothGatt connectedGatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            connectedGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            connectedGatt = device.connectGatt(context, false, gattCallback);
        }
        if (connectedGatt == null) {
            return false;
        }
        return true;
    }

    /**
     * Works on the gatt field, so it acts only after a successful discovery. The notify list, the
     * index and the address's write entry are cleared at once, not in the disconnect callback.
     */
    public void disconnect(String gattAddress) {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w("BLE_TAG", "BleManager : BluetoothAdapter not initialized");
            return;
        }
        notifyIndex = 0;
        gatt.disconnect();
        notifyCharacteristics.clear();
        characteristicMap.remove(gattAddress);
    }

    /**
     * Enable notification
     *
     * @param enable  If enable
     * @param address Device address
     * @param chara   Characteristic to enable notifications on
     */
    private void enableNotification(String address, BluetoothGattCharacteristic chara, boolean enable) {
        if (bluetoothAdapter == null || gatt == null) {
            Log.d("BLE_TAG", "BleManager : BluetoothAdapter is null");
            return;
        }
        // Enables delivery locally, then writes the CCCD descriptor named by
        // BleConfig.getCccdUuid() so the peer starts sending; a characteristic without that
        // descriptor gets only the local flag.
        Log.d("BLE_TAG", "BleManager : notify" + String.valueOf(gatt.setCharacteristicNotification(chara, enable)));
        if (chara.getDescriptors().size() > 0)//设置接收通知的描述
        {
            BluetoothGattDescriptor clientConfig = chara.getDescriptor(BleConfig.getCccdUuid());
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(clientConfig);
            }
        }

        // Rescheduling here advances the chain by one characteristic per second, whether or not a
        // descriptor write was issued; the early return above leaves the chain stopped with no
        // voice command.
        if (handler.hasMessages(ENABLED_NOTIFY)) {
            handler.removeMessages(ENABLED_NOTIFY);
        }
        handler.sendEmptyMessageDelayed(ENABLED_NOTIFY, 1000);
    }

    /**
     * Writes whatever value the characteristic already holds; returns false for a null argument or
     * when the platform refuses the write.
     */
    public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            return false;
        }

        return gatt.writeCharacteristic(characteristic);
    }


    /**
     * Writes through the writeCharacteristic field; returns false when the adapter or gatt field
     * is missing, when no write characteristic was found, or when the write throws or is refused.
     */
    private boolean writeData(String gattAddress, byte[] data) {
        boolean result = false;
        if (bluetoothAdapter == null || this.gatt == null) {
            Log.i("BLE_TAG", "BleManager : BluetoothAdapter not initialized");
            return result;
        }
        if (writeCharacteristic != null) {
            try {
                writeCharacteristic.setValue(data);
                result = gatt.writeCharacteristic(writeCharacteristic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Asks for a 185-byte MTU; true means the request was started and onMtuChanged will continue
     * the setup.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean requestMtu(BluetoothGatt gatt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return gatt.requestMtu(185);
        }
        return false;
    }

}
