/*
 * Holds StatusCode, an empty annotation type kept only in source.
 */
package com.zentalia.lpvr.blelib.ble;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BleStates {

    @Retention(RetentionPolicy.SOURCE)
    public @interface StatusCode {
    }
}
