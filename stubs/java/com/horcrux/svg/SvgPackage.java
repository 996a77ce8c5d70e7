/*
 * Stand-in for react-native-svg, a third-party React Native package: its parts run in JavaScript and native
 * views, so the native side here has no modules.
 */
package com.horcrux.svg;

import com.facebook.react.shell.MainReactPackage;

public class SvgPackage extends MainReactPackage {
}
