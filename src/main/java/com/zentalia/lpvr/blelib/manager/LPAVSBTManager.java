/*
 * Tracks the Bluetooth headset link and the SDK connection state for one accessory, and leaves
 * scanning, connecting, disconnecting and sending to subclasses. A state receiver and the HEADSET
 * profile proxy pass adapter and headset events through a main-looper Handler, which reopens the
 * proxy or resets per-device state. The proxy callback then starts a scan, connects an SppDevice,
 * or reports connected, depending on the protocol type. Each state change is stored and
 * rebroadcast as ACTION_STATE_CHANGED. handleReceivedData answers handshakes, forwards
 * pass-through and OTA frames, and assembles a JSON device-info reply for queued callbacks and the
 * OTA manager, while SCO recording is started by a retrying receiver and stopped by delayed
 * handler polls.
 */
package com.zentalia.lpvr.blelib.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.ota.BESOtaManager;
import com.zentalia.lpvr.blelib.spp.SppDevice;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrcallback.DeviceInfoCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpLintener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 蓝牙设备连接管理基类，具体的连接方式由子类实现
 */
public abstract class LPAVSBTManager {
    //**************************************************你需要注意的回调广播action****************************************************************/
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSBTManagerStateChangeNotify";//状态接入广播
    /**
     * The BLE_PASS extra holds only the payload after the 4-byte pass-through header, as cut by
     * handleReceivedData.
     */
    public static final String ACTION_BLE_PASS = "com.zentalia.LPVSBTManagerBLEPassNotify";//BLEPass广播
    public static final String BT_STATE = "com.zentalia.lpvr.blelib.manager.BT_STATE";//状态接入广播的key
    public static final String BLE_PASS = "com.zentalia.lpvr.blelib.manager.BLE_PASS";//BLEPass广播的key
    /**
     * Listeners get onStateChanged once device info is complete, and onDataReceived for frames
     * that no other branch consumes; registerListener keeps out nulls and duplicates.
     */
    protected List<DeviceListener> listeners = new ArrayList<>();
    /**
     * Exposed through getLocker; nothing in this class synchronizes on it.
     */
    private final Object locker = new Object();
    protected BluetoothAdapter bluetoothAdapter;
    protected BaseDevice currentDevice;
    protected Context context;
    /**
     * Headset address with the colons removed, so "00:11:22:33:44:55" is stored as "001122334455";
     * it is reset to "" on headset events and when the adapter turns off.
     */
    protected String deviceAddress;// 保存已连接设备的地址
    protected boolean pendingFlag;
    /**
     * Collects a device-info reply byte by byte as chars. It is null until a header frame arrives,
     * and is nulled again whenever the headset connects or disconnects.
     */
    protected StringBuilder infoBuffer;
    protected boolean receivingInfo;
    /**
     * Total bytes expected across all frames of the info reply, including the 4-byte header;
     * receivedInfoLength counts every appended frame, the header frame included.
     */
    protected int expectedInfoLength;
    protected int receivedInfoLength;
    protected boolean infoReceived;
    /**
     * Callbacks queued while info is still missing; they are drained in order when it completes,
     * and dropped without being called on headset events.
     */
    protected List<DeviceInfoCallback> infoCallbacks = new ArrayList<>();
    private BluetoothManager bluetoothManager;
    private BluetoothDevice connectedDevice;
    private BluetoothHeadset headsetProfile;
    private int bleState = LpBleState.LP_BLE_STATE_NOT_CONNECTED;//sdk状态，默认未连接
    /**
     * Runs on the main looper, so headset events, SCO stop polling and the onHfpStart notice are
     * handled in order on one thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Asks for a new HEADSET proxy so that onServiceConnected picks up the newly
                // connected headset.
                case BT_CONNECTED:
                    bluetoothAdapter.getProfileProxy(context, profileServiceListener, BluetoothProfile.HEADSET);
                    break;
                // Closes the proxy, reports NOBT, drops the subclass link and forgets the device
                // info, so the next headset's info is fetched fresh.
                case BT_DISCONNECTED:
                    closeProfileProxy();
                    setLpBleState(LpBleState.LP_BLE_STATE_NOBT);
                    disconnect();
                    deviceAddress = "";
                    infoBuffer = null;
                    infoReceived = false;
                    infoCallbacks.clear();
                    break;


                // Stops SCO, then re-posts itself every 30 ms until isBluetoothScoOn is false, and
                // only then reports onHfpStop; removing the queued copy first keeps a single
                // polling chain.
                case 111: // 停止SCO
                    stopScoIfOn();
                    System.out.println("STOP_SCO   ========== " + audioManager.isBluetoothScoOn());
                    if (audioManager != null && audioManager.isBluetoothScoOn()) {
                        if (handler.hasMessages(111)) {
                            handler.removeMessages(111);
                        }
                        handler.sendEmptyMessageDelayed(111, 30);
                    } else {
                        if (hfpListener != null)
                            hfpListener.onHfpStop();
                    }

                    break;
                // Posted 200 ms after SCO connects, so onHfpStart comes after routing has been
                // switched to SCO.
                case 222: // SCO已启动
                    if (hfpListener != null)
                        hfpListener.onHfpStart();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private BluetoothProfile.ServiceListener profileServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
            System.out.println("onServiceConnected");
            // Each device in the list in turn overwrites connectedDevice, deviceAddress and, for
            // SPP, currentDevice, so the last one wins; a null entry ends the whole callback.
            if (profile == BluetoothProfile.HEADSET) {
                headsetProfile = (BluetoothHeadset) bluetoothProfile;
                List<BluetoothDevice> devices = headsetProfile.getConnectedDevices();
                for (BluetoothDevice device : devices) {
                    if (device == null) {
                        return;
                    }
                    // 连接的设备存在
                    connectedDevice = device;
                    deviceAddress = device.getAddress().replace(":", "");
                    System.out.println(deviceAddress);
                    // Only an SppManager subclass builds a device here; other subclasses keep
                    // whatever currentDevice they already set.
                    if (LPAVSBTManager.this instanceof SppManager) {
                        currentDevice = new SppDevice((SppManager) LPAVSBTManager.this, device);
                    }
                    // BLE and HFP_BLE start a scan and report not connected. SPP connects straight
                    // away, and HFP reports connected with no further link.
                    if (LPAVSManager.getInstance(context).getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || LPAVSManager.getInstance(context).getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
                        if (!TextUtils.isEmpty(deviceAddress)) {
                            startScan();
                        }
                        setLpBleState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                    } else if (LPAVSManager.getInstance(context).getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                        if (currentDevice != null) {
                            connect(currentDevice);
                        }
                    } else if (LPAVSManager.getInstance(context).getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
                        setLpBleState(LpBleState.LP_BLE_STATE_CONNECTED);
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(int profile) {
            System.out.println("onServiceDisconnected");
            if (profile == BluetoothProfile.HEADSET) {
                headsetProfile = null;
            }
        }
    };

    /**
     * Keeps the application context, so the manager holds no reference to the caller's activity.
     * Both hfpListener and audioManager are set before any state is broadcast, and the first
     * setLpBleState call here broadcasts at once.
     */
    protected LPAVSBTManager(@NonNull Context context, HfpLintener hfpListener) {
        this.context = context.getApplicationContext();
        this.hfpListener = hfpListener;
        if (getBluetoothManager() != null) {
            bluetoothAdapter = getBluetoothManager().getAdapter();
        }
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        // TRULYHANDSFREE reports connected immediately. It never registers the state receiver or
        // asks for the headset proxy.
        if (LPAVSManager.getInstance(this.context).getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
            setLpBleState(LpBleState.LP_BLE_STATE_CONNECTED);
        } else {
            // The receiver is still registered when the adapter is off, so a later STATE_ON or
            // headset connection is seen.
            if (!isBleEnable()) {
                setLpBleState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
            }
            // 注册state广播
            BluetoothStateBroadcastReceiver mBluetoothStateReceiver = new BluetoothStateBroadcastReceiver();
            this.context.registerReceiver(mBluetoothStateReceiver, buildStateIntentFilter());
            bluetoothAdapter.getProfileProxy(this.context, profileServiceListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Each call broadcasts, even when the new state equals the old one.
     */
    public void setLpBleState(int sdkBleState) {
        bleState = sdkBleState;
        Log.i("BLE_TAG", "BleManager : sdkBleStateChange = " + bleState);
        broadcastBleState();
    }

    public int getState() {
        return bleState;
    }

    private void broadcastBleState() {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BT_STATE, getState());
        context.sendBroadcast(intent);
    }

    /**
     * Receivers read the bytes under the BLE_PASS key.
     */
    public void sendBLEPassBroadcast(byte[] trandata) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BLE_PASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BLE_PASS, trandata);
        context.sendBroadcast(intent);
    }

    public abstract void connect(BaseDevice device);

    public abstract void startScan();

    public abstract void stopScan();

    public abstract void sendData(byte[] data);

    /**
     * Plain int codes carried in the BT_STATE extra. NOBT is set when the adapter turns on and on
     * every headset connect or disconnect, before the proxy decides the next state.
     */
    public class LpBleState {
        public static final int LP_BLE_STATE_CONNECTED = 0;//已连接
        public static final int LP_BLE_STATE_NOT_CONNECTED = 1;//未连接
        public static final int LP_BLE_STATE_CONNECTING = 2;//正在连接
        public static final int LP_BLE_STATE_INVALID = 3;// 非法状态
        public static final int LP_BLE_STATE_NOBT = 4;
        public static final int LP_BLE_STATE_BT_UNPOWER = 5;//蓝牙未打开
        public static final int LP_BLE_STATE_CONNECT_TIMEOUT = 6;//连接超时


    }

    /**
     * Fetched lazily and cached; it stays null if the system offers no Bluetooth service.
     */
    private BluetoothManager getBluetoothManager() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return bluetoothManager;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Checks only that the Bluetooth system service exists; it does not set or check
     * bluetoothAdapter.
     */
    public boolean initialize() {
        if (getBluetoothManager() == null) {
            Log.e("BLE_TAG", "BleManager : Unable to initialize BluetoothManager.");
            return false;
        }
        return true;
    }

    private final AudioManager audioManager;

    public void startRecord() {
        beginScoRecording();
    }

    /**
     * Waits for SCO to connect; at most one is registered, and stopRecord ends it.
     */
    private BroadcastReceiver scoReceiver;

    /**
     * Guarded by the null check, so stopRecord, the connected state and the next start can each
     * call this without unregistering twice.
     */
    private void unregisterScoReceiver() {
        if (scoReceiver != null) {
            context.unregisterReceiver(scoReceiver);
            scoReceiver = null;
        }
    }

    private void beginScoRecording() {
        // When off-call SCO is not supported, nothing starts and hfpListener gets no callback.
        if (!audioManager.isBluetoothScoAvailableOffCall()) {  //（ 蓝牙录音的关键，没有此functional）
            Log.i("BleManager", "系统不支持蓝牙录音");
        } else {
            Log.i("BleManager", "系统支持蓝牙录音");
            // Stops any running SCO first so the receiver below sees a fresh connection; a receiver
            // still waiting from an earlier start gives way to it.
            stopScoIfOn();
            unregisterScoReceiver();
            audioManager.startBluetoothSco();
            IntentFilter intent = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
            scoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    // The connected state unregisters this receiver, as do stopRecord and the next
                    // start. Every other state sleeps 100 ms on the delivering thread and retries.
                    if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                        audioManager.setBluetoothScoOn(true);
                        Log.i("BleManager", "Routing:" + audioManager.isBluetoothScoOn());
                        if (handler.hasMessages(222)) {
                            handler.removeMessages(222);
                        }
                        // A later connected state replaces a still-pending onHfpStart notice
                        // instead of queuing a second one.
                        handler.sendEmptyMessageDelayed(222, 200);
                        unregisterScoReceiver();
                    } else {
                        SystemClock.sleep(100);
                        audioManager.startBluetoothSco();
                        Log.i("BleManager", "再次startBluetoothSco()");
                    }
                }
            };
            context.registerReceiver(scoReceiver, intent);
        }
    }

    /**
     * Covers adapter power changes and profile connection changes, which
     * BluetoothStateBroadcastReceiver handles.
     */
    private IntentFilter buildStateIntentFilter() {
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        stateFilter.setPriority(Integer.MAX_VALUE);
        return stateFilter;
    }

    /**
     * Reports whether the whole adapter is enabled, not BLE alone.
     */
    public boolean isBleEnable() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Below API 23 this returns true without checking; on newer versions a missing LocationManager
     * counts as GPS off.
     */
    public boolean checkGPSIsOpen() {

        //版本23及以上，需要判断gps是否打开
        boolean isOpen = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager
                    = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null)
                isOpen = false;
            else
                isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return isOpen;
    }

    private void stopScoIfOn() {
        if (audioManager != null && audioManager.isBluetoothScoOn()) {
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Stopping is deferred 30 ms through message 111, and repeated calls collapse into one polling
     * chain because any queued 111 is removed first.
     */
    public void stopRecord() {
        // A stop also ends the wait for SCO, so no later state restarts it.
        unregisterScoReceiver();
        if (handler.hasMessages(111)) {
            handler.removeMessages(111);
        }
        handler.sendEmptyMessageDelayed(111, 30);
    }

    /**
     * Closes the proxy stored by onServiceConnected; a new one is asked for on the next headset
     * connection.
     */
    public void closeProfileProxy() {

        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
        }

    }

    /**
     * Returns true when the adapter is already off. Otherwise it returns the result of disable(),
     * which only starts the power-down; STATE_OFF arrives later through the receiver.
     */
    public boolean turnOffBlueTooth() {
        boolean isBlueTooth = true;
        if (bluetoothAdapter.isEnabled()) {
            isBlueTooth = bluetoothAdapter.disable();
        }
        return isBlueTooth;
    }

    /**
     * Wraps the payload as 0x00 0x70 len 0x00 followed by the payload, so {0x01,0x02} becomes
     * {0x00,0x70,0x02,0x00,0x01,0x02}. Only the low 8 bits of the length are kept, so a 300-byte
     * payload is marked 44.
     */
    public void BLEPass(byte[] control) {
        System.out.println(Arrays.toString(control));
        byte[] tranData = new byte[control.length + 4];
        tranData[0] = 0x00;
        tranData[1] = (byte) 0x70;
        tranData[2] = (byte) control.length;
        tranData[3] = (byte) 0x00;
        System.arraycopy(control, 0, tranData, 4, control.length);
        System.out.println(Arrays.toString(tranData));

        sendData(tranData);

    }

    /**
     * Reconnects the last device set by the proxy callback or a subclass, which may be null.
     */
    public void reConnect() {
        connect(currentDevice);
    }
    /**
     * Request code passed to startActivityForResult by turnOnBlueTooth.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    public abstract void disconnect();

    /**
     * Checks a handshake reply first: bytes 4..5 = 0x08 0x80 with status byte 6. Zero gets an ack,
     * and anything else drops the link and reports INVALID. Other frames may open a device-info
     * reply, then go to exactly one route: BLE pass-through, BES OTA over SPP, info assembly, or
     * listeners.
     */
    protected void handleReceivedData(String transport, byte[] data) {
        int datalen = data.length;
        if (datalen > 6 && data[4] == 0x08 && data[5] == (byte) 0x80) {

            if (data[6] == 0x00) {
                sendData(InstructionConstants.commandAck);
            } else {
                disconnect();
                setLpBleState(LpBleState.LP_BLE_STATE_INVALID);

            }
        } else {
            if (datalen > 6 && data[0] == 0x00 && data[1] == (byte) 0x80 && data[4] == 0x06 && data[5] == (byte) 0x80) {
                receivingInfo = true;
                receivedInfoLength = 0;
                infoReceived = false;
                infoBuffer = new StringBuilder();
                // Payload length is little-endian in bytes 2..3, plus the 4-byte header; for
                // example bytes 0x2C, 0x01 give 44 + 256 + 4 = 304 bytes in total.
                expectedInfoLength = (data[2] & 0xFF) + (data[3] & 0xFF) * 256 + 4;
            }

            // A header frame has 0x80 in byte 1, so it never matches the pass-through or OTA
            // routes. It falls to the assembly branch and is counted in receivedInfoLength.
            if (TextUtils.equals("BLE", transport) && datalen > 4 && data[0] == 0x00 && data[1] == 0x70) {
                sendBLEPassBroadcast(Arrays.copyOfRange(data, 4, datalen));
            } else if (TextUtils.equals("SPP", transport) && data[0] == (byte) 0xa2 && data[1] == (byte) 0x80) {
                if (LPAVSManager.getInstance(context).getLpavsotaManager() instanceof BESOtaManager) {
                    ((BESOtaManager) LPAVSManager.getInstance(context).getLpavsotaManager()).onDataReceived(Arrays.copyOfRange(data, 4, datalen));
                }
            } else {
                if (receivingInfo && infoBuffer != null) {
                    // Each byte is cast straight to char, so non-ASCII bytes sign-extend (0xC3
                    // becomes U+FFC3); only ASCII JSON comes through intact.
                    for (byte char1 : data) {
                        infoBuffer.append(String.valueOf((char) char1));
                    }

                    receivedInfoLength += datalen;
                    // The sum must hit the expected length exactly. An overshoot hands the frame
                    // to listeners and abandons assembly, leaving infoReceived false and the
                    // callbacks still queued.
                    if (receivedInfoLength == expectedInfoLength) {
                        receivingInfo = false;
                        infoReceived = true;
                        System.out.println(infoBuffer.toString());
                        // Over SPP, the link counts as connected only after the device info has
                        // fully arrived.
                        if (TextUtils.equals("SPP", transport)) {
                            setLpBleState(LpBleState.LP_BLE_STATE_CONNECTED);

                        }
                        for (DeviceListener lpBluetoothListener : listeners) {
                            lpBluetoothListener.onStateChanged(currentDevice);
                        }
                        // Each callback is removed before it runs and gets its own freshly parsed
                        // object; an exception ends the drain and leaves the rest queued.
                        try {
                            if (!infoCallbacks.isEmpty()) {
                                while (!infoCallbacks.isEmpty()) {
                                    infoCallbacks.remove(0).onDeviceInfoReceived(parseDeviceInformation());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The OTA manager gets its own parse of the same info after the callbacks.
                        if (LPAVSManager.getInstance(context).getLpavsotaManager() != null) {
                            LPAVSManager.getInstance(context).getLpavsotaManager().deviceinfoReceived(parseDeviceInformation());
                        }

                    } else if (receivedInfoLength > expectedInfoLength) {
                        for (DeviceListener lpBluetoothListener : listeners) {
                            lpBluetoothListener.onDataReceived(data);
                        }
                        receivingInfo = false;
                    }
                } else {

                    // With no info reply in progress, raw frames go unchanged to every listener.
                    for (DeviceListener lpBluetoothListener : listeners) {
                        lpBluetoothListener.onDataReceived(data);
                    }
                }
            }
        }
    }


    /**
     * Only BLE, HFP_BLE and SPP carry device info. Other types get null at once. A null
     * callback is ignored.
     */
    public void getDeviceInformation(DeviceInfoCallback callback) {
        if (callback != null) {
            if (LPAVSManager.getInstance(context).getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE || LPAVSManager.getInstance(context).getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || LPAVSManager.getInstance(context).getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                // Once info has arrived, the callback runs at once on the caller's thread;
                // otherwise it waits in infoCallbacks until assembly completes or a headset event
                // clears the queue.
                if (infoReceived) {
                    callback.onDeviceInfoReceived(parseDeviceInformation());
                } else {
                    infoCallbacks.add(callback);
                }
            } else {
                callback.onDeviceInfoReceived(null);
            }

        }
    }

    /**
     * Takes the text from the first '{' to the last '}', so header bytes before the JSON and any
     * bytes after it are ignored. Missing braces or a Gson failure give null instead of an
     * exception.
     */
    private DeviceInformation parseDeviceInformation() {
        if (TextUtils.isEmpty(infoBuffer.toString())) {
            System.out.println("空的");
            return null;
        }
        String jsonStr;
        DeviceInformation information;
        Gson gson = new Gson();
        try {
            if (infoBuffer.toString().contains("{") && infoBuffer.toString().contains("}")) {
                jsonStr = infoBuffer.substring(infoBuffer.indexOf("{"), infoBuffer.lastIndexOf("}") + 1);
                information = gson.fromJson(jsonStr, DeviceInformation.class);
            } else {
                information = null;
            }
        } catch (Exception e) {
            information = null;
        }

        return information;
    }

    public Object getLocker() {
        return locker;
    }

    /**
     * Duplicates are found with equals, so the same listener is notified only once per event.
     */
    public void registerListener(DeviceListener lpavsBleListener) {
        if (lpavsBleListener != null && !listeners.contains(lpavsBleListener)) {
            listeners.add(lpavsBleListener);
        }
    }
    /**
     * Does nothing when the adapter is already on; otherwise the user's answer comes back to the
     * activity under REQUEST_ENABLE_BT.
     */
    public void turnOnBlueTooth(Activity context) {
        if (!isBleEnable()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }
    /**
     * Returns the device from the proxy callback or a subclass, or null if none has been set.
     */
    public BaseDevice getValidDevice() {
        return currentDevice;
    }

    public void unRegisterListener(DeviceListener lpavsBleListener) {
        if (lpavsBleListener != null && listeners.contains(lpavsBleListener)) {
            listeners.remove(lpavsBleListener);
        }
    }

    /**
     * May be null; each use checks it first.
     */
    private HfpLintener hfpListener;
    /**
     * Handler codes for headset events; they differ from 111 and 222, which drive SCO.
     */
    public static final int BT_CONNECTED = 666;
    public static final int BT_DISCONNECTED = 444;

    public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("action === ", action);
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The default 0 matches none of the handled states, so a missing extra is
                    // ignored.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    Log.i("blueState", "" + blueState);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON: // 蓝牙已开启
                            // Adapter on but no headset decided yet, so the state is NOBT rather
                            // than connected.
                            setLpBleState(LpBleState.LP_BLE_STATE_NOBT);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF: // 蓝牙正在关闭
                            // The device is marked idle before scanning stops.
                            if (currentDevice != null) {
                                // The device is marked idle before scanning stops.
                                currentDevice.setConnectionState(BaseDevice.STATE_IDLE);
                            }
                            stopScan();
                            break;
                        case BluetoothAdapter.STATE_OFF: // 蓝牙已关闭
                            deviceAddress = "";
                            setLpBleState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
                            break;

                    }
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    // Connection state of the adapter to any profile; ERROR as the default matches
                    // no case.
                    int headsetState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                    Log.i("连接状态 === ", headsetState + "");
                    switch (headsetState) {
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            // Any queued BT_DISCONNECTED is removed first, so events in quick
                            // succession run the reset once.
                            if (handler.hasMessages(BT_DISCONNECTED)) {
                                handler.removeMessages(BT_DISCONNECTED);
                            }
                            handler.sendEmptyMessage(BT_DISCONNECTED);
                            break;
                        case BluetoothAdapter.STATE_CONNECTED:
                            // The old link and its info are dropped before the proxy is reopened,
                            // so the info later collected belongs to the newly connected headset.
                            disconnect();
                            infoBuffer = null;
                            infoReceived = false;
                            infoCallbacks.clear();
                            setLpBleState(LpBleState.LP_BLE_STATE_NOBT);
                            deviceAddress = "";
                            if (handler.hasMessages(BT_CONNECTED)) {
                                handler.removeMessages(BT_CONNECTED);
                            }
                            handler.sendEmptyMessage(BT_CONNECTED);
                            break;
                    }
                    break;
            }
        }


    }

}
