package com.zentalia.lpvr.avslib;

import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

/**
 * handler and alertItem must be assigned before run; the alert token is used for both events.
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
                // The stopped event is sent from complete, which is a separate callback from
                // success and failure, and it passes no callback of its own.
                handler.manager.sendEvent(LPAVSEvent.getAlertStoppedEvent(alertItem.getToken()), alertItem.getToken(), null);
            }
        });

    }
}
