package com.zentalia.lpvr.iotlib.iot.utils;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * The anonymous subclass keeps the HashMap<String, Object> type argument available at runtime
 * despite erasure.
 */
final class GsonUtil$1 extends TypeToken<HashMap<String, Object>> {

}
