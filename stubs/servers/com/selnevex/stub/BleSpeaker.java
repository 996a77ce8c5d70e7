/*
 * Stand-in for a BLE speaker (see Speaker): it advertises the headset's address and its customer
 * id, offers one GATT service with a write and a notify characteristic as BleConfig names them
 * (Actions 0xFFC0 for Opus, the SBC service for SBC), takes the app's writes through the GATT
 * callback and answers with notifications. Audio packets go out every 20 ms. Its Actions chip also
 * takes the Actions SDK's own link (BluzDeviceFactory.Link) and answers the SDK stand-in's
 * upgrade exchange (see OTAUpdater): its firmware version and module number, the image in
 * chunks taken in order, the image's length and CRC32 checked at the end, then a reboot that
 * drops the link.
 */
package com.selnevex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.ota.updater.OTAUpdater;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class BleSpeaker extends Speaker implements BluzDeviceFactory.Link {
    /** Service, write and notify characteristic: Actions (Opus) and SBC, as BleConfig lists them. */
    static final String[] ACTIONS = {"0000ffc0-0000-1000-8000-00805f9b34fb", "0000ffc1-0000-1000-8000-00805f9b34fb",
            "0000ffc2-0000-1000-8000-00805f9b34fb"};
    static final String[] SBC = {"826f632e-746e-696f-706c-65637865ffc0", "826f632e-746e-696f-706c-65637865ffc1",
            "826f632e-746e-696f-706c-65637865ffc2"};
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Bytes per notification of the device information frame. */
    static final int INFO_CHUNK = 60;

    public final boolean sbc;
    /** The customer id in the advertisement, matched against R.string.customer_id. */
    public volatile int customerId = 4660;
    private final BluetoothGattCharacteristic notify;
    private final BluetoothGattService service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean advertising;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    /** The module number its Actions chip reports; null for a chip that can't tell it. */
    public volatile String module = "M1";
    /** Image chunks the chip took; the image of the last upgrade it completed. */
    public volatile int chunks;
    public volatile byte[] installed;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private volatile BluzDeviceFactory.LinkDevice chip;

    public BleSpeaker(Context context, boolean sbc) {
        super(context);
        this.sbc = sbc;
        String[] uuids = sbc ? SBC : ACTIONS;
        service = new BluetoothGattService(UUID.fromString(uuids[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuids[1]),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(UUID.fromString(uuids[2]), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        main.post(beacon);
        radio.execute(this::codec);
        BluzDeviceFactory.link = this;
    }

    /** The Actions SDK links to the chip of this speaker only. */
    @Override
    public boolean connect(BluetoothDevice d, BluzDeviceFactory.LinkDevice end) {
        if (!d.getAddress().equals(ADDRESS)) {
            return false;
        }
        chip = end;
        return true;
    }

    /** A frame on the SDK's link; the time and foreground settings need no answer. */
    @Override
    public void write(BluetoothDevice d, byte[] frame) {
        if (frame.length < 2 || frame[0] != BluzManager.CMD_CUSTOM_DATA) {
            return;
        }
        byte[] c = Arrays.copyOfRange(frame, 1, frame.length);
        switch (c[0]) {
            case OTAUpdater.VERSION_QUERY:
                reply(concat(new byte[]{OTAUpdater.VERSION_REPLY}, (mainVersion + (module == null ? "" : "\n" + module)).getBytes(StandardCharsets.UTF_8)));
                break;
            case OTAUpdater.CHUNK:
                // Chunks are taken in order; offset 0 starts a new image
                if (le32(c, 1) == 0) {
                    image.reset();
                }
                boolean inOrder = le32(c, 1) == image.size();
                if (inOrder) {
                    image.write(c, 5, c.length - 5);
                    chunks++;
                }
                reply(new byte[]{OTAUpdater.CHUNK_ACK, (byte) (inOrder ? 0 : 153)});
                break;
            case OTAUpdater.FINISH:
                byte[] all = image.toByteArray();
                boolean whole = all.length == le32(c, 1) && crc32(all, 0, all.length) == le32(c, 5);
                installed = whole ? all : installed;
                reply(new byte[]{OTAUpdater.FINISH_ACK, (byte) (whole ? 0 : 4)});
                break;
            case OTAUpdater.REBOOT:
                radio.execute(chip::disconnect);
                break;
            default:
                break;
        }
    }

    /** The chip answers 10 ms later, from the speaker's own thread. */
    private void reply(byte[] data) {
        radio.execute(() -> {
            SystemClock.sleep(10);
            chip.receive(data);
        });
    }

    /** Starts advertising; it stops once the app connects. */
    public void advertise() {
        advertising = true;
    }

    /** The link drops from the speaker's side. */
    public void drop() {
        main.post(() -> shadowOf(gatt).notifyDisconnection(ADDRESS));
    }

    /** Flags, the service UUID, then manufacturer data: the headset's address, 2 bytes, the customer id. */
    private ScanResult advertisement() {
        byte[] uuid = new byte[16];
        long lsb = service.getUuid().getLeastSignificantBits(), msb = service.getUuid().getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            uuid[i] = (byte) (lsb >> (8 * i));
            uuid[8 + i] = (byte) (msb >> (8 * i));
        }
        byte[] serviceAd = sbc ? concat(new byte[]{17, 0x07}, uuid) : new byte[]{3, 0x03, uuid[12], uuid[13]};
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(ADDRESS.substring(3 * i, 3 * i + 2), 16);
        }
        byte[] record = concat(new byte[]{2, 0x01, 0x06}, serviceAd, new byte[]{11, (byte) 0xFF}, mac,
                new byte[]{0x01, 0x00, (byte) customerId, (byte) (customerId >> 8)});
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
    }

    /** Every 100 ms, what the radio hears: a scan whose filters match gets the advertisement. */
    private final Runnable beacon = new Runnable() {
        @Override
        public void run() {
            ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                ScanResult result = advertisement();
                if (advertising && scan.scanCallback() != null && scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            main.postDelayed(this, 100);
        }
    };

    /** The app's connectGatt: the speaker takes the link and offers its service. */
    private void accept(BluetoothGatt g) {
        advertising = false;
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        main.postDelayed(() -> shadow.notifyConnection(ADDRESS), 100);
    }

    @Override
    void send(byte[] data) {
        notify.setValue(data);
        app.onCharacteristicChanged(gatt, notify);
    }

    /** Over BLE the information frame is split into several notifications. */
    @Override
    void sendInfo(byte[] frame) {
        for (int at = 0; at < frame.length; at += INFO_CHUNK) {
            send(Arrays.copyOfRange(frame, at, Math.min(frame.length, at + INFO_CHUNK)));
        }
    }

    @Override
    byte[] recordAnswer() {
        return frame(0x00, 0x04, 0x80, 0x00, 0x00, 0x00, 0x00);
    }

    @Override
    byte[] talkKey() {
        return frame(0x04, 0x02);
    }

    @Override
    void pace() {
        SystemClock.sleep(20);
    }

    @Override
    byte[] encode(byte[] pcm) {
        return sbc ? sbc(pcm) : opus(pcm);
    }

    /** Passes the GATT callbacks on to the app, keeping a copy of each frame it writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onFrame(c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
