package com.zentalia.lpvr.lpvrbean.interfaces;

/**
 * Base of every directive item. The field is named token because alert items are serialised into
 * the Alerts context, where AVS reads it under that name.
 */
public class AvsItem {
    private String token;

    public AvsItem(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
