package com.selnevex;

import static org.junit.Assert.assertEquals;

import com.selnevex.run.JsSide;
import com.zentalia.lpvr.avslib.LPAlexaAccount;

import org.junit.Test;

public class AlexaSignInTest extends AlexaStandIns {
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
