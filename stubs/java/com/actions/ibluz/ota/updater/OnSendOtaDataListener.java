/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves: where the updater's bytes for the device go.
 */
package com.actions.ibluz.ota.updater;

public interface OnSendOtaDataListener {
    void onSend(byte[] data);
}
