/*
 * Sends alert directives through the app under test from a stub AVS and checks four things: the
 * events the app sends back, the alerts context, the sounds played and the player's alert state.
 * setAlert queues a SetAlert whose scheduled time is an offset from now. The test then waits for
 * the matching Alerts events by name and index and calls startRecognize and next on the JS side.
 * It also reads the AlertsState of the context sent with a command.
 */
package com.selnevex;

import static com.selnevex.stub.AlexaVoiceService.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selnevex.run.JsSide;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlexaAlertsTest extends AlexaStandIns {
    static void setAlert(String token, String type, long inMillis) {
        // The time is formatted in the default zone with a numeric offset such as +0000; a
        // negative inMillis gives a time in the past.
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(System.currentTimeMillis() + inMillis));
        // Token and type are pasted into the JSON unescaped, so they must contain no quote or
        // backslash.
        avs.queue(directive("Alerts", "SetAlert", "{\"token\":\"" + token + "\",\"type\":\"" + type + "\",\"scheduledTime\":\"" + time + "\"}"));
    }

    /**
     * The tokens of all alerts and of the active ones in the context of the skip-th command.
     */
    private static String alertsContext(int skip) throws InterruptedException {
        JsonObject state = contextState("AlertsState", skip);
        List<String> tokens = new ArrayList<>();
        for (String list : new String[] {"allAlerts", "activeAlerts"}) {
            for (JsonElement alert : state.getAsJsonArray(list)) {
                // Each token is prefixed by its list: "allAlerts".replace("Alerts", ":") gives
                // "all:" and "activeAlerts" gives "active:". An alarm that is set and sounding
                // therefore reads "all:alarm active:alarm".
                tokens.add(list.replace("Alerts", ":") + alert.getAsJsonObject().get("token").getAsString());
            }
        }
        return String.join(" ", tokens);
    }

    /**
     * An alert more than 30 minutes past is refused, one just past sounds at once, a later one at
     * its time; a talk press during an alert only stops it.
     */
    @Test
    public void alertsSoundAtTheirTimeUntilStoppedOrDeleted() throws Exception {
        JsSide js = signedIn();
        LPAVSManager manager = LPAVSManager.getInstance(js.activity);
        ShadowSoundPool sounds = sounds(manager);

        // -3600000 ms is an hour before now, past the 30 minute limit, so SetAlertFailed is
        // expected; -5000 ms falls within the limit and sounds at once.
        setAlert("old", "ALARM", -3600000);
        assertEquals("old", token(avs.await("Alerts.SetAlertFailed", 0, 5000)));
        setAlert("late", "REMINDER", -5000);
        assertEquals("late", token(js.await(() -> avs.await("Alerts.AlertStarted", 0, 0), 5000)));
        assertTrue(sounds.wasResourcePlayed(R.raw.ful_alerts_notification_03));
        js.call("LPAVSManagerRN", "startRecognize");
        assertEquals("late", token(js.await(() -> avs.await("Alerts.AlertStopped", 0, 0), 5000)));

        setAlert("alarm", "ALARM", 3000);
        setAlert("timer", "TIMER", 60000);
        // set is the moment the SetAlertSucceeded at index 2 is seen, and it is the start for
        // measuring how long alarm waits.
        long set = js.await(() -> avs.await("Alerts.SetAlertSucceeded", 2, 0), 5000) != null ? System.currentTimeMillis() : 0;
        js.call("LPAVSPlayerRN", "next");
        // alarm's 3000 ms have not yet passed, so both alerts are listed as set and none as
        // active.
        assertEquals("all:alarm all:timer", alertsContext(0));
        assertEquals("alarm", token(js.await(() -> avs.await("Alerts.AlertStarted", 1, 0), 5000)));
        // alarm was due 3000 ms after it was queued, so more than 1500 ms elapsing shows it waited
        // for its time rather than sounding at once.
        assertTrue(System.currentTimeMillis() - set > 1500);
        assertTrue(sounds.wasResourcePlayed(R.raw.ful_system_alerts_melodic_01_short));
        // The player reports 1 while alarm sounds and 0 once it has been stopped at the end.
        assertEquals(1, manager.getPlayer().getAlertState());

        avs.queue(directive("Alerts", "DeleteAlert", "{\"token\":\"timer\"}"));
        // Deleting a token that was never set must give DeleteAlertFailed carrying that same
        // token.
        avs.queue(directive("Alerts", "DeleteAlert", "{\"token\":\"none\"}"));
        assertEquals("timer", token(js.await(() -> avs.await("Alerts.DeleteAlertSucceeded", 0, 0), 5000)));
        assertEquals("none", token(avs.await("Alerts.DeleteAlertFailed", 0, 5000)));
        js.call("LPAVSPlayerRN", "next");
        // skip 1 reads the context of the second command: timer is gone, and alarm is both set and
        // sounding.
        assertEquals("all:alarm active:alarm", alertsContext(1));
        js.call("LPAVSManagerRN", "startRecognize");
        assertEquals("alarm", token(js.await(() -> avs.await("Alerts.AlertStopped", 1, 0), 5000)));
        // The talk press only stops the alarm, so no Recognize may follow it.
        assertNull(avs.await("SpeechRecognizer.Recognize", 0, 0));
        assertEquals(0, manager.getPlayer().getAlertState());
    }
}
