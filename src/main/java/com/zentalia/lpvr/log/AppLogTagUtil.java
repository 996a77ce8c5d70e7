/*
 * Groups the app's log tag names, two switch constants fixed at true, and a helper that returns
 * all seven tags as a list.
 */
package com.zentalia.lpvr.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppLogTagUtil implements Serializable {
    public static final boolean bFilterCustomTag = true;
    public static final boolean bCatLog = true;
    //log
    public final static String AVS_TAG = "AVS_TAG";
    public final static String BLE_TAG = "BLE_TAG";
    public final static String SPP_TAG = "SPP_TAG";
    public final static String RN_APP_TAG = "RN_APP_TAG";
    public final static String ACTION_OTA_TAG = "ACTION_OTA_TAG";
    public final static String BES_OTA_TAG = "BES_OTA_TAG";
    public final static String IOT_TAG = "IOT_TAG";


    /**
     * Builds a fresh ArrayList on every call, in declaration order from AVS_TAG to IOT_TAG, so a
     * caller may change the result without affecting later calls.
     */
    public static List<String> getTagsList() {
        List<String> list = new ArrayList<>();

        list.add(AVS_TAG);
        list.add(BLE_TAG);
        list.add(SPP_TAG);
        list.add(RN_APP_TAG);
        list.add(ACTION_OTA_TAG);
        list.add(BES_OTA_TAG);
        list.add(IOT_TAG);
        return list;
    }
}
