package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

/**
 * Delivers the result of a firmware update check made through the OTA manager.
 */
public interface CheckOTACallback {

    /**
     * @param entity the newer firmware, or null when there is no update
     */
    void onSuccess(OtaNotifyEntity entity);

    /**
     * @param e the failure, or null when there is no device information or the server refused
     */
    void onError(Exception e);
}
