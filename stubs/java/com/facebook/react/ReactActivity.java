/*
 * Stand-in for React Native (the real bridge is native Android code that cannot load on a JVM).
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the React context and every package's native modules through the application's
 * ReactNativeHost, as the real host does when it loads the bundle, and passes the host's
 * resume, pause and destroy to the lifecycle listeners.
 */
public abstract class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        reactContext = new ReactApplicationContext(getApplication());
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                nativeModules.put(module.getName(), module);
            }
        }
        reactContext.setActive(true);
        System.out.println("[RN] " + host.getJSMainModuleName() + " runs " + getMainComponentName() + " with " + nativeModules.keySet());
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext.onHostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactContext.onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactContext.onHostDestroy();
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    /**
     * The native modules by their JavaScript names, as NativeModules holds them on the JS side.
     */
    public Map<String, NativeModule> getNativeModules() {
        return nativeModules;
    }
}
