/*
 * Stand-in for React Native (the real bridge is native Android code that cannot load on a JVM).
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * An ordered map that prints as JSON. Like the real one, a map or array put into it is consumed.
 */
public class WritableNativeMap implements WritableMap {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    public Object get(String name) {
        return values.get(name);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("{");
        for (String key : values.keySet()) {
            json.append(json.length() > 1 ? "," : "").append(Arguments.toJson(key)).append(':').append(Arguments.toJson(values.get(key)));
        }
        return json.append('}').toString();
    }
}
