/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves: the progress and result of an update.
 */
package com.actions.ibluz.ota.updater;

public interface OnUpdateListener {
    /** Bytes the device has taken so far, of max. */
    void onUpdateProgress(int current, int max);

    /** 1 firmware too large, 2 mismatch, 3 bad version name, 4 checksum failed, 153 unknown. */
    void onUpdateError(int error);

    void onUpdateComplete();
}
