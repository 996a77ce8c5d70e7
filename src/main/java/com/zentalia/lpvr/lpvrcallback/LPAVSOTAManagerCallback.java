package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

/**
 * Reports the firmware upgrade of the connected device: an update found, progress, success and
 * failure.
 */
public interface LPAVSOTAManagerCallback {

    void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaNotifyEntity);

    /**
     * @param progressState 0 while downloading, 1 while upgrading the device
     * @param progress      from 0 to 1
     */
    void lpavsOTAUpgrading(int progressState, float progress);

    void lpavsOTAUpgradeSuccess();

    /**
     * @param error one of LPAVSOTAManager.LPAVSUpgradingErrorState
     */
    void lpavsOTAUpgradeFailedError(int error);
}
