/*
 * Holds static BLE settings: an auto-connect flag, the 4-byte header for each provisioning packet,
 * the CCCD UUID, and the candidate service and characteristic UUIDs. The getters return the shared
 * arrays themselves, so any change a caller makes is seen by everyone.
 */
package com.zentalia.lpvr.blelib.ble;

import java.util.UUID;

public class BleConfig {
    private static int connectTimeout = 10000;

    /**
     * 默认为true
     */
    public static boolean autoConnect = true;

    // 配网的通信的每个packet的header
    public static final byte[] packetHeader = new byte[]{0x54, 0x52, 0X00, 0x01};

    /*配网时的参数*/
    public static String cccdUuidText = "00002902-0000-1000-8000-00805f9b34fb";
    private static UUID[] serviceUuids = new UUID[]{
            UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("65786365-6C70-6F69-6E74-2E636F820000"),
            UUID.fromString("826f632e-746e-696f-706c-65637865ffc0"),
            UUID.fromString("0000FE03-0000-1000-8000-00805F9B34FB")
    };
    public static UUID getCccdUuid() {
        return cccdUuid;
    }
    public static String notifyUuidText = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Parsed during class initialization from cccdUuidText, which is declared earlier and so
     * already set; assigning cccdUuidText later does not change this value.
     */
    public static UUID cccdUuid = UUID.fromString(cccdUuidText);
    public static String serviceUuidText = "d44bc439-abfd-45a2-b575-925416129601";
    private static UUID[] characteristicUuids = new UUID[]{
            UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("65786365-6C70-6F69-6E74-2E636F820002"),
            UUID.fromString("826f632e-746e-696f-706c-65637865ffc1"),
            UUID.fromString("2BEEA05B-1879-4BB4-8A2F-72641F82420B")
    };

    /**
     * Returns the array itself, not a copy.
     */
    public static UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public static UUID[] getCharacteristicUuids() {
        return characteristicUuids;
    }
}
