/*
 * Checks that logout stops a playing stream and a set alert. The player reports state 0 with no
 * duration, and afterward neither the song's end nor the alert's start reaches the server.
 */
package com.selnevex;

import static com.selnevex.AlexaMusicTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selnevex.run.JsSide;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.Test;

public class AlexaSignOutTest extends AlexaStandIns {
    @Test
    public void signOutStopsTheStreamAndTheAlerts() throws Exception {
        JsSide js = signedIn();

        AlexaAlertsTest.setAlert("soon", "TIMER", 2000);
        avs.queue(play("song", avs.audio("song-1500"), "REPLACE_ALL", 0));
        assertNotNull(js.await(() -> avs.await("AudioPlayer.PlaybackStarted", 0, 0), 5000));
        assertNotNull(avs.await("Alerts.SetAlertSucceeded", 0, 0));

        // The count is taken before logout, so the await reads the notification that logout
        // raises.
        int states = js.count("LPVSPlayerStateChangeNotify");
        js.call("LPAlexaAccountRN", "logout");
        assertEquals(0, js.await("LPVSPlayerStateChangeNotify", states, 5000)[1]);
        assertEquals(false, js.call("LPAVSPlayerRN", "getIsPlaying")[1]);
        assertEquals(0, js.call("LPAVSPlayerRN", "getDuration")[1]);
        // Three seconds outlast the 1500 ms song and the 2000 passed to setAlert, so a surviving
        // stream or alert would have reported by now.
        js.idle(3000);
        assertEquals(0, LPAVSManager.getInstance(js.activity).getPlayer().getAlertState());
        assertNull(avs.await("AudioPlayer.PlaybackFinished", 0, 0));
        assertNull(avs.await("Alerts.AlertStarted", 0, 0));
    }
}
