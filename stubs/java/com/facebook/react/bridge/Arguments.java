/*
 * Stand-in for React Native (the real bridge is native Android code that cannot load on a JVM).
 */
package com.facebook.react.bridge;

/**
 * The bridge's argument rule: only these types cross to JavaScript, anything else throws as the
 * real bridge does.
 */
public class Arguments {
    public static void check(Object... args) {
        for (Object arg : args) {
            if (arg != null && !(arg instanceof Boolean || arg instanceof Integer || arg instanceof Double
                    || arg instanceof Float || arg instanceof String || arg instanceof WritableNativeMap
                    || arg instanceof WritableNativeArray)) {
                throw new RuntimeException("Cannot convert argument of type " + arg.getClass());
            }
        }
    }

    static String toJson(Object value) {
        if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(value);
    }
}
