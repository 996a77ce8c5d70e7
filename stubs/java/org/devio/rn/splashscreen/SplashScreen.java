/*
 * Stand-in for react-native-splash-screen's SplashScreen: the splash covers the React root until
 * JavaScript hides it, and here there is no JavaScript view to cover.
 */
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    public static void show(Activity activity) {
    }
}
