/*
 * Context entry that carries the wake word in its payload. The payload exists from construction,
 * so getPayload().setWakeword needs no null check.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * SpeechRecognizer.RecognizerState.
 */
public class RecognizerState extends LPAVSContext {
    private PayloadBean payload = new PayloadBean();

    public PayloadBean getPayload() {
        return payload;
    }

    public static class PayloadBean {
        private String wakeword;

        public void setWakeword(String wakeword) {
            this.wakeword = wakeword;
        }
    }
}
