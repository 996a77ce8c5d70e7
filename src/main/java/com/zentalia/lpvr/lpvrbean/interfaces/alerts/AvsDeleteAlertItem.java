package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Alerts.DeleteAlert; the token names the alert to delete.
 */
public class AvsDeleteAlertItem extends AvsItem {
    public AvsDeleteAlertItem(String token) {
        super(token);
    }
}
