/*
 * Stand-in for react-native-i18n, a third-party React Native package: its parts run in JavaScript and native
 * views, so the native side here has no modules.
 */
package com.AlexanderZaytsev.RNI18n;

import com.facebook.react.shell.MainReactPackage;

public class RNI18nPackage extends MainReactPackage {
}
