package com.zentalia.lpvr.lpvrlistener;

/**
 * Told when the app's activities come to the foreground or all go to the background.
 */
public interface AppStateListener {
    void onForeground();

    void onBackground();
}
