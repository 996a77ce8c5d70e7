/*
 * Context entry for speaker state, holding a volume level and a muted flag in a payload bean that
 * is created with the entry.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

public class VolumeState extends LPAVSContext{
    private VolumeState.PayloadBean payload = new VolumeState.PayloadBean();

    public VolumeState.PayloadBean getPayload() {
        return payload;
    }

    public void setPayload(VolumeState.PayloadBean payload) {
        this.payload = payload;
    }


   /**
    * A non-static inner class, so each bean belongs to a VolumeState instance; the field
    * initializer above supplies one, and outside code needs an enclosing instance to create
    * another.
    */
   public class PayloadBean {
        private boolean muted;
       /**
        * Volume starts at 0 and muted starts false until they are set.
        */
       private long volume;

        public boolean isMuted() {
            return muted;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }

        public long getVolume() {
            return volume;
        }

        public void setVolume(long volume) {
            this.volume = volume;
        }
    }
}
