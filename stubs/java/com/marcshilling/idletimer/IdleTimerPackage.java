/*
 * Stand-in for react-native-idle-timer, a third-party React Native package: its parts run in JavaScript and native
 * views, so the native side here has no modules.
 */
package com.marcshilling.idletimer;

import com.facebook.react.shell.MainReactPackage;

public class IdleTimerPackage extends MainReactPackage {
}
