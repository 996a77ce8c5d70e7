/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves: the manager's listener types.
 */
package com.actions.ibluz.manager;

public class BluzManagerData {

    public interface OnManagerReadyListener {
        void onReady();
    }

    /** Receives the custom data the device sends. */
    public interface OnCustomDataListener {
        void onReady(byte[] data);
    }

    /** Device UI changes; the stand-in device reports none. */
    public interface OnGlobalUIChangedListener {
    }
}
