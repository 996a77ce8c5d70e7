/*
 * Stand-in for SoLoader: React Native's native libraries cannot load on a JVM, so there is
 * nothing to load.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
