package com.zentalia.lpvr.blelib.utils;

/**
 * Upper-case hex text for byte arrays. The BLE scan looks for the headset's MAC (upper case,
 * colons removed) inside this text, so the case matters.
 */
public class HexUtil {

    /**
     * Two upper-case digits per byte, separated by a space when addSpace is set.
     */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (addSpace && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        return formatHexString(data, false);
    }
}
