package com.selnevex;

import static com.selnevex.AlexaMusicTest.play;
import static com.selnevex.stub.AlexaVoiceService.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selnevex.run.HostApplication;
import com.selnevex.run.JsSide;
import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.LoginWithAmazon;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AlexaSignOutTest {
    private static LoginWithAmazon lwa;
    private static AlexaVoiceService avs;

    @BeforeClass
    public static void standIns() {
        lwa = LoginWithAmazon.start();
        avs = AlexaVoiceService.start(lwa);
        HostApplication.settings.putAll(lwa.settings());
        HostApplication.settings.putAll(avs.settings());
    }

    @Test
    public void signOutStopsTheStreamAndTheAlerts() throws Exception {
        JsSide js = JsSide.start();
        js.call("LPAlexaAccountRN", "login", js.context.callback("LPAlexaAccountRN.login"));
        lwa.browse("allow");
        assertEquals(0, js.await("LPAlexaAccountRN.login", 0, 10000)[2]);

        String soon = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(System.currentTimeMillis() + 2000));
        avs.queue(directive("Alerts", "SetAlert", "{\"token\":\"soon\",\"type\":\"TIMER\",\"scheduledTime\":\"" + soon + "\"}"));
        avs.queue(play("song", avs.audio("song-1500"), "REPLACE_ALL", 0));
        assertNotNull(js.await(() -> avs.await("AudioPlayer.PlaybackStarted", 0, 0), 5000));
        assertNotNull(avs.await("Alerts.SetAlertSucceeded", 0, 0));

        int states = js.count("LPVSPlayerStateChangeNotify");
        js.call("LPAlexaAccountRN", "logout");
        assertEquals(0, js.await("LPVSPlayerStateChangeNotify", states, 5000)[1]);
        assertEquals(false, js.call("LPAVSPlayerRN", "getIsPlaying")[1]);
        assertEquals(0, js.call("LPAVSPlayerRN", "getDuration")[1]);
        js.idle(3000);
        assertEquals(0, LPAVSManager.getInstance(js.activity).getPlayer().getAlertState());
        assertNull(avs.await("AudioPlayer.PlaybackFinished", 0, 0));
        assertNull(avs.await("Alerts.AlertStarted", 0, 0));
    }
}
