/*
 * Stand-in for react-native-fetch-blob, a third-party React Native package: its parts run in JavaScript and native
 * views, so the native side here has no modules.
 */
package com.RNFetchBlob;

import com.facebook.react.shell.MainReactPackage;

public class RNFetchBlobPackage extends MainReactPackage {
}
