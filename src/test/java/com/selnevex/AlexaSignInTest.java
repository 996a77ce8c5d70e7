package com.selnevex;

import static org.junit.Assert.assertEquals;

import com.selnevex.run.HostApplication;
import com.selnevex.run.JsSide;
import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.LoginWithAmazon;
import com.zentalia.lpvr.avslib.LPAlexaAccount;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AlexaSignInTest {
    private static LoginWithAmazon lwa;

    @BeforeClass
    public static void standIns() {
        lwa = LoginWithAmazon.start();
        HostApplication.settings.putAll(lwa.settings());
        HostApplication.settings.putAll(AlexaVoiceService.start(lwa).settings());
    }

    @Test
    public void signInIsCancelledRefusedOrDone() {
        JsSide js = JsSide.start();
        String[] links = {"cancel", LPAlexaAccount.DEFAULT_URL + "?code=unissued&scope=alexa%3Aall", "allow"};
        int[] results = {2, 1, 0};
        int[] states = {2, 2, 0};
        for (int i = 0; i < 3; i++) {
            int events = js.count("LPVSAccountStateChangeNotify");
            js.call("LPAlexaAccountRN", "login", js.context.callback("LPAlexaAccountRN.login"));
            lwa.browse(links[i]);
            assertEquals(results[i], js.await("LPAlexaAccountRN.login", i, 10000)[2]);
            assertEquals(states[i], js.await("LPVSAccountStateChangeNotify", events, 5000)[1]);
            assertEquals(states[i], js.call("LPAlexaAccountRN", "getState")[1]);
        }
    }
}
