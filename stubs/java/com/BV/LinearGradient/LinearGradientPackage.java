/*
 * Stand-in for react-native-linear-gradient, a third-party React Native package: its parts run in JavaScript and native
 * views, so the native side here has no modules.
 */
package com.BV.LinearGradient;

import com.facebook.react.shell.MainReactPackage;

public class LinearGradientPackage extends MainReactPackage {
}
