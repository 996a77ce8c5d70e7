package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * One entry of Settings.SettingsUpdated; the only setting sent is the locale.
 */
public class Setting {
    private String key = "locale";
    private String value;

    public Setting(String value) {
        this.value = value;
    }
}
