/*
 * Stand-in for react-native-orientation, a third-party React Native package: its parts run in JavaScript and native
 * views, so the native side here has no modules.
 */
package com.github.yamill.orientation;

import com.facebook.react.shell.MainReactPackage;

public class OrientationPackage extends MainReactPackage {
}
