/*
 * Context entry for notification indicator state, holding whether an indicator is enabled and
 * whether its visual form persists.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

public class IndicatorState extends LPAVSContext {

    /**
     * Created eagerly so getPayload is non-null unless it is replaced with null.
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
         * Both flags start false until they are set.
         */
        private boolean isEnabled;
        private boolean isVisualIndicatorPersisted;

        public boolean isIsEnabled() {
            return isEnabled;
        }

        public void setIsEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        public boolean isIsVisualIndicatorPersisted() {
            return isVisualIndicatorPersisted;
        }

        public void setIsVisualIndicatorPersisted(boolean isVisualIndicatorPersisted) {
            this.isVisualIndicatorPersisted = isVisualIndicatorPersisted;
        }
    }

}
