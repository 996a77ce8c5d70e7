/*
 * Models a state object that holds a reported part with three string fields and a desired part
 * kept as a plain string.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

@NotProguard
public class PublishBean {

    /**
     * Created eagerly, as is reported below, so on a fresh instance
     * getState().getReported().setResult(...) works with no null checks; passing null to setState
     * or setReported undoes that.
     */
    private StateBean state = new StateBean();

    public StateBean getState() {
        return state;
    }

    public void setState(StateBean state) {
        this.state = state;
    }

    @NotProguard
    public static class StateBean {

        private ReportedBean reported = new ReportedBean();
        /**
         * Unlike reported, desired starts as null and is a single string rather than a nested
         * object.
         */
        private String desired;

        public String getDesired() {
            return desired;
        }

        public void setDesired(String desired) {
            this.desired = desired;
        }

        public ReportedBean getReported() {
            return reported;
        }

        public void setReported(ReportedBean reported) {
            this.reported = reported;
        }

        @NotProguard
        public static class ReportedBean {
            /**
             * All three fields start null and stay so until their setters are called.
             */
            private String origin;
            private String result;
            private String simpleCard;

            public String getSimpleCard() {
                return simpleCard;
            }

            public void setSimpleCard(String simpleCard) {
                this.simpleCard = simpleCard;
            }

            public String getOrigin() {
                return origin;
            }

            public void setOrigin(String origin) {
                this.origin = origin;
            }

            public String getResult() {
                return result;
            }

            public void setResult(String result) {
                this.result = result;
            }
        }
    }
}
