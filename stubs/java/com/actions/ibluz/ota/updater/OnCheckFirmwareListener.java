/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves: the answer to a firmware version query.
 */
package com.actions.ibluz.ota.updater;

public interface OnCheckFirmwareListener {
    void onCheckFWVersionSuccess(String version, String moduleNum);

    void onCheckFWVersionError(int error);
}
