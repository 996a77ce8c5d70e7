/*
 * Part of the Robolectric host: on a device stopBluetoothSco ends the SCO link, and with it the
 * routing that isBluetoothScoOn reports, while Robolectric's audio manager keeps reporting it on.
 */
package com.selnevex.run;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ScoAudioManager extends ShadowAudioManager {
    @Implementation
    protected void stopBluetoothSco() {
        setBluetoothScoOn(false);
    }
}
