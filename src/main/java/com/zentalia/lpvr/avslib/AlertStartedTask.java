package com.zentalia.lpvr.avslib;

import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

/**
 * handler and alertItem must be assigned before run; the event carries the alert's token.
 */
class AlertStartedTask implements Runnable {
    AndroidSystemHandler handler;
    AvsSetAlertItem alertItem;

    @Override
    public void run() {
        handler.manager.sendEvent(LPAVSEvent.getAlertStartedEvent(alertItem.getToken()), alertItem.getToken(), new AvsSendEventCallback() {
            @Override
            public void success(int code) {
            }

            @Override
            public void failure() {
            }

            @Override
            public void complete() {
                // AlertStopped goes out when the alert stops (LPAVSPlayer.stopAlert), not when
                // this event has been sent.
            }
        });

    }
}
