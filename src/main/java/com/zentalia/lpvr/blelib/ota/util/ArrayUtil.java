package com.zentalia.lpvr.blelib.ota.util;

import com.zentalia.lpvr.blelib.utils.HexUtil;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Byte array helpers for the BES upgrade packets.
 */
public class ArrayUtil {

    /**
     * Standard CRC-32 of buf[offset..offset+length-1], as an unsigned value.
     */
    public static long crc32(byte[] buf, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(buf, offset, length);
        return crc.getValue();
    }

    /**
     * 8-bit sum of buf[0..length-1]; the old profile's header byte 15 is its complement.
     */
    public static int checkSum(byte[] buf, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += buf[i];
        }
        return sum & 0xFF;
    }

    public static String toHexString(byte[] data) {
        return HexUtil.formatHexString(data, true);
    }

    public static boolean isEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean startsWith(byte[] data, byte[] prefix) {
        return data != null && prefix != null && data.length >= prefix.length
                && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }
}
