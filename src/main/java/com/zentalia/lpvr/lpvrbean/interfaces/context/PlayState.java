/*
 * Context entry for playback state, whose payload holds the token, the offset and the player
 * activity. The payload object is created with the entry and changed through setters rather than
 * replaced, so a single instance can be updated and serialised again and again.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * AudioPlayer.PlaybackState and SpeechSynthesizer.SpeechState share this shape.
 */
public class PlayState extends LPAVSContext {
    private PayloadBean payload = new PayloadBean();

    public PayloadBean getPayload() {
        return payload;
    }

    public static class PayloadBean {
        private String token;
        private long offsetInMilliseconds;
        private String playerActivity;

        public void setToken(String token) {
            this.token = token;
        }

        public void setOffsetInMilliseconds(long offsetInMilliseconds) {
            this.offsetInMilliseconds = offsetInMilliseconds;
        }

        public void setPlayerActivity(String playerActivity) {
            this.playerActivity = playerActivity;
        }
    }
}
