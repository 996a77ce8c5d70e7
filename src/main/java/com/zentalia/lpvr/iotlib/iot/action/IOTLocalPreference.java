/*
 * Wraps one private SharedPreferences file that holds the signed-in username, tokens and a save
 * time, plus per-account flags and a device string. init must run before any other method, or the
 * static pref is null and each call throws NullPointerException. Getters return "" or false when a
 * key is absent.
 */
package com.zentalia.lpvr.iotlib.iot.action;

import android.content.Context;
import android.content.SharedPreferences;

public class IOTLocalPreference {
    private static final String IOT_LOCAL_ACCOUNT_DATA_SHARED = "iot_local_account_data_shared";
    private static final String IOT_ACCOUNT_ACCESS_TOKEN = "iot_account_access_token";
    private static final String IOT_ACCOUNT_ID_TOKEN = "iot_account_id_token";
    private static final String IOT_ACCOUNT_REFRESH_TOKEN = "iot_account_refresh_token";
    private static final String IOT_ACCOUNT_SAVE_TIME = "iot_account_save_time";
    private static final String IOT_ACCOUNT_USERNAME = "iot_account_username";
    private static final String IOT_REGISTERED = "iot_registered";
    private static final String IOT_MQTT_CONNECT = "iot_mqtt_connect";
    private static final String IOT_REGISTERED_DEVICE = "iot_registered_device";
    /**
     * Set only by init; a later init call replaces it.
     */
    private static SharedPreferences pref;
    public static void init(Context context){
        // The application context is used so the static field does not hold on to a shorter-lived
        // Context.
        pref = context.getApplicationContext().getSharedPreferences(IOT_LOCAL_ACCOUNT_DATA_SHARED, Context.MODE_PRIVATE);
    }

    public static void saveUsername(String username){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(IOT_ACCOUNT_USERNAME, username);
        // commit writes synchronously and its boolean result is ignored; the per-account savers
        // below use apply instead, which writes in the background.
        editor.commit();
    }
    public static void saveAccessToken(String accessToken){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(IOT_ACCOUNT_ACCESS_TOKEN, accessToken);
        editor.commit();
    }

    public static void saveIdToken(String idToken){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(IOT_ACCOUNT_ID_TOKEN, idToken);
        editor.commit();
    }
    public static void saveRefreshToken(String refreshToken){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(IOT_ACCOUNT_REFRESH_TOKEN, refreshToken);
        editor.commit();
    }

    /**
     * Stored as given; no time format is checked here.
     */
    public static void saveTime(String time){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(IOT_ACCOUNT_SAVE_TIME, time);
        editor.commit();
    }

    public static String getUsername(){
        return pref.getString(IOT_ACCOUNT_USERNAME,"");
    }

    public static String getIdToken(){
        return pref.getString(IOT_ACCOUNT_ID_TOKEN,"");
    }
    public static String getRefreshToken(){
        return pref.getString(IOT_ACCOUNT_REFRESH_TOKEN,"");
    }
    public static String getAccessToken(){
        return pref.getString(IOT_ACCOUNT_ACCESS_TOKEN,"");
    }

    public static String getSaveTime(){
        return pref.getString(IOT_ACCOUNT_SAVE_TIME,"");
    }

    /**
     * The key is the prefix followed directly by account, with no separator. For example, account
     * "a1" gives "iot_registereda1". Only true is ever written, so nothing here clears the flag.
     */
    public static void saveRegistered(String account){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IOT_REGISTERED+account, true);
        editor.apply();
    }

    public static boolean isRegistered(String account){
        return pref.getBoolean(IOT_REGISTERED+account,false);
    }

    /**
     * Keyed the same way as saveRegistered but with the MQTT prefix, and likewise only ever set to
     * true.
     */
    public static void saveConnected(String account){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IOT_MQTT_CONNECT+account, true);
        editor.apply();
    }

    public static boolean isConnected(String account){
        return pref.getBoolean(IOT_MQTT_CONNECT+account,false);
    }

    /**
     * A later call for the same account overwrites the earlier model.
     */
    public static void saveRegisteredDevice(String account,String deviceModel){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(IOT_REGISTERED_DEVICE+account,deviceModel);
        editor.apply();
    }

    public static String getRegisteredDevice(String account){
        return pref.getString(IOT_REGISTERED_DEVICE+account,"");
    }


}
