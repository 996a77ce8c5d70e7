/*
 * Wraps Gson for turning JSON into an object of a given class and an object into JSON, making a
 * fresh Gson for each call.
 */
package com.zentalia.lpvr.iotlib.iot.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class GsonUtil {
    private static String tag = GsonUtil.class.getSimpleName();

    /**
     * The subclass keeps the HashMap<String, Object> type argument available at runtime despite
     * erasure.
     */
    static final class MapTypeToken extends TypeToken<HashMap<String, Object>> {

    }

    // 将Json转成bean对象
    public static <T> T parseJsonToBean(String json, Class<T> cls) {
        Gson gson = new Gson();
        T bean = null;

        // Any parse failure is caught and only logged at debug level, leaving bean null, so
        // callers must check the result for null.
        try {
            bean = gson.fromJson(json, cls);
        } catch (Exception e) {
            Log.d(tag, "GsonUtil --> parseJsonToBean(): error: " + e.getMessage());
        }

        return bean;
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }
}
