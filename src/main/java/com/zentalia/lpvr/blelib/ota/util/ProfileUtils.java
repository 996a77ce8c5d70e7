package com.zentalia.lpvr.blelib.ota.util;

/**
 * Packet and block sizes for the BES new profile. Every result is at least 1, as callers divide
 * by them.
 */
public class ProfileUtils {
    private static final int DEFAULT_PAYLOAD = 512;

    /**
     * Firmware bytes per 0x85 packet: the device's payload size less the 0x85 byte in front.
     */
    public static int getPacketPayload(int imageLen, int maxPayload, boolean flag) {
        return Math.max(1, maxPayload - 1);
    }

    /**
     * Bytes per CRC block, so that an image takes at most 100 blocks and each block is a percent.
     */
    public static int getOnePercentBytes(int imageLen) {
        return Math.max(1, (imageLen + 99) / 100);
    }

    public static int getPacketPayloadBySize(int imageLen) {
        return getPacketPayload(imageLen, DEFAULT_PAYLOAD, false);
    }

    public static int getPacketCountBySize(int imageLen) {
        int payload = getPacketPayloadBySize(imageLen);
        return (imageLen + payload - 1) / payload;
    }

    public static int getCrcCountBySize(int imageLen) {
        return Math.max(1, Math.min(100, getPacketCountBySize(imageLen)));
    }
}
