/*
 * Describes what started an interaction: a type string and a payload with a token and the sample
 * range of a wake word. An Initiator's payload stays null until it is set. A new InitiatorPayload
 * always starts with a wake-word range from sample 8000 to sample 20800.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

public class Initiator {
    private String type;
    /**
     * Left null until setPayload is called, unlike the inner payload's eager default range.
     */
    private InitiatorPayload payload;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public InitiatorPayload getPayload() {
        return payload;
    }

    public void setPayload(InitiatorPayload payload) {
        this.payload = payload;
    }



    public static class InitiatorPayload {
        /**
         * The default range spans 20800 - 8000 = 12800 samples; the int arguments widen to the
         * long fields.
         */
        private InitiatorPayload.WakeWordIndicesBean wakeWordIndices = new InitiatorPayload.WakeWordIndicesBean(8000,20800);

        /**
         * Null until setToken is called.
         */
        private String token;

        public WakeWordIndicesBean getWakeWordIndices() {
            return wakeWordIndices;
        }

        public void setWakeWordIndices(WakeWordIndicesBean wakeWordIndices) {
            this.wakeWordIndices = wakeWordIndices;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }


        public static class WakeWordIndicesBean {
            private long startIndexInSamples ;
            private long endIndexInSamples ;

            /**
             * The constructor takes int arguments while the fields and setters use long, so values
             * beyond the int range have to be set through the setters.
             */
            public WakeWordIndicesBean(int startIndexInSamples, int endIndexInSamples) {
                this.startIndexInSamples = startIndexInSamples;
                this.endIndexInSamples = endIndexInSamples;
            }

            public long getStartIndexInSamples() {
                return startIndexInSamples;
            }

            public void setStartIndexInSamples(long startIndexInSamples) {
                this.startIndexInSamples = startIndexInSamples;
            }

            public long getEndIndexInSamples() {
                return endIndexInSamples;
            }

            public void setEndIndexInSamples(long endIndexInSamples) {
                this.endIndexInSamples = endIndexInSamples;
            }
        }
    }
}
