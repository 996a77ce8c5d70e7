/*
 * Stand-in for React Native (the real bridge is native Android code that cannot load on a JVM).
 */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putMap(String key, WritableMap value);

    void putArray(String key, WritableArray value);
}
