/*
 * Counts the activities that are started to tell when the app as a whole enters or leaves the
 * foreground. Only the change from zero to one started activity, and back to zero, reaches the
 * listener. The instance is published statically in onCreate.
 */
package com.zentalia.lpvr.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zentalia.lpvr.lpvrlistener.AppStateListener;

/**
 * Base application of the library: keeps the instance the library reaches statically and tells
 * its AppStateListener when the app comes to the foreground or goes to the background.
 */
public class BaseCoreApplication extends Application {
    public static BaseCoreApplication mInstance;
    private AppStateListener appStateListener;
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old count: the first start (0 to 1) fires
                // onForeground, and a second activity (1 to 2) does not.
                if (startedActivities++ == 0 && appStateListener != null) {
                    appStateListener.onForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement compares the new count, so only the last stop fires onBackground.
                // When one activity replaces another, the new one starts before the old one stops,
                // so the count never reaches zero.
                if (--startedActivities == 0 && appStateListener != null) {
                    appStateListener.onBackground();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * A listener set after the app is already in the foreground hears only the changes that come
     * later.
     */
    public void setAppStateListener(AppStateListener listener) {
        appStateListener = listener;
    }
}
