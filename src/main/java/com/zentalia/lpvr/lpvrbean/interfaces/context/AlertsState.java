/*
 * Context entry that reports alert state: a payload holding every known alert and the subset that
 * is currently active.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;

import java.util.ArrayList;
import java.util.List;

public class AlertsState extends LPAVSContext {
    /**
     * Created eagerly, so getPayload returns a usable bean unless setPayload is given null.
     */
    private PayloadBean payload = new PayloadBean();

    public PayloadBean getPayload() {
        return payload;
    }

    public void setPayload(PayloadBean payload) {
        this.payload = payload;
    }


    public static class PayloadBean {
        /**
         * Both lists start empty rather than null; each setter replaces the list object with the
         * caller's own reference.
         */
        private List<AvsSetAlertItem> allAlerts = new ArrayList<>();
        private List<AvsSetAlertItem> activeAlerts = new ArrayList<>();

        public List<AvsSetAlertItem> getAllAlerts() {
            return allAlerts;
        }

        public void setAllAlerts(List<AvsSetAlertItem> allAlerts) {
            this.allAlerts = allAlerts;
        }

        public List<AvsSetAlertItem> getActiveAlerts() {
            return activeAlerts;
        }

        public void setActiveAlerts(List<AvsSetAlertItem> activeAlerts) {
            this.activeAlerts = activeAlerts;
        }
    }

}
