/*
 * Stand-in for React Native (the real bridge is native Android code that cannot load on a JVM).
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override
    public void pushMap(WritableMap map) {
        values.add(map);
    }

    public Object get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("[");
        for (Object value : values) {
            json.append(json.length() > 1 ? "," : "").append(Arguments.toJson(value));
        }
        return json.append(']').toString();
    }
}
