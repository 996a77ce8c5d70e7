package com.selnevex.net;

/**
 * The feedback session. goBack ends it once a feedback has been confirmed.
 */
public class DebugSession {
    private static final DebugSession instance = new DebugSession();

    public static DebugSession getInstance() {
        return instance;
    }

    public void goBack() {
    }
}
