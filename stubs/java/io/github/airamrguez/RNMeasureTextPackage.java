/*
 * Stand-in for react-native-measure-text's package class, a third-party React Native package: its
 * parts run in JavaScript and native views, so the native side here has no modules.
 */
package io.github.airamrguez;

import com.facebook.react.shell.MainReactPackage;

public class RNMeasureTextPackage extends MainReactPackage {
}
