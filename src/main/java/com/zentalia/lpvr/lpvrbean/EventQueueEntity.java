/*
 * Bundles an event string, a token and the AvsSendEventCallback to report back to. All three are
 * set once by the constructor and only read afterwards, as there are no setters.
 */
package com.zentalia.lpvr.lpvrbean;

import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

public class EventQueueEntity {
    private String event;
    private String token;
    private AvsSendEventCallback callback;

    public EventQueueEntity(String event, String token, AvsSendEventCallback callback) {
        this.event = event;
        this.token = token;
        this.callback = callback;
    }

    public String getEvent() {
        return event;
    }

    public String getToken() {
        return token;
    }

    public AvsSendEventCallback getCallback() {
        return callback;
    }
}
