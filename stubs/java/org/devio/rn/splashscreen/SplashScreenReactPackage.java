/*
 * Stand-in for react-native-splash-screen, a third-party React Native package: its parts run in JavaScript and native
 * views, so the native side here has no modules.
 */
package org.devio.rn.splashscreen;

import com.facebook.react.shell.MainReactPackage;

public class SplashScreenReactPackage extends MainReactPackage {
}
