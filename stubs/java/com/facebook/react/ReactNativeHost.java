/*
 * Stand-in for React Native (the real bridge is native Android code that cannot load on a JVM).
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Holds the application and its packages. It is built inside the Application's constructor, so
 * it only stores the argument.
 */
public abstract class ReactNativeHost {
    private final Application application;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }
}
