package com.selnevex.net;

import com.selnevex.utils.resource.LogPaths;

import java.io.File;

/**
 * The feedback session. goBack ends it once a feedback has been confirmed.
 */
public class DebugSession {
    private static final DebugSession instance = new DebugSession();

    public static DebugSession getInstance() {
        return instance;
    }

    /**
     * The helpdesk holds the logs once it has confirmed them, so the zip made for the upload is
     * removed and the log folders are left as they were before the session.
     */
    public void goBack() {
        new File(LogPaths.LOG_ZIP).delete();
    }
}
