/*
 * Receives broadcast intents and, for the MEDIA_BUTTON action, reads the KeyEvent extra and logs
 * which media key was pressed; this receiver changes no playback state.
 */
package com.zentalia.lpvr.avslib.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.zentalia.lpvr.avslib.LPAVSManager;

public class LPVRMediaButtonReceiver extends BroadcastReceiver {
    private LPAVSManager avsManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("LPVRMediaButtonReceiver", intent.getAction());
        avsManager = LPAVSManager.getInstance(context);
        // Handle Media Button
        if (intent.getAction().equals("android.intent.action.MEDIA_BUTTON")) {
            // The intent extras carry the pressed key as a KeyEvent under the platform's KEY_EVENT
            // key, and only its key code is used below.
            KeyEvent event = (KeyEvent)intent.getExtras().get("android.intent.extra.KEY_EVENT");

            System.out.println("KeyCode ==== " + event.getKeyCode());

            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.d("LPVRMediaButtonReceiver", "KEYCODE_MEDIA_PREVIOUS!");
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.d("LPVRMediaButtonReceiver", "KEYCODE_MEDIA_NEXT!");
                    break;

                // Play and pause share one branch and log the same message.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Log.d("LPVRMediaButtonReceiver", "KEYCODE_MEDIA_PAUSE!");
                default:
                    break;
            }
        }
    }
}
