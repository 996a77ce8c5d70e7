/*
 * Runs the sign-in flow from JS three times: cancelled, with a code the service refuses, and
 * allowed. Each time it checks the callback result, the account state notification and getState.
 * It then checks that recreating the login page still gives exactly one result.
 */
package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.selnevex.run.JsSide;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlexaSignInTest extends AlexaStandIns {
    @Test
    public void signInIsCancelledRefusedOrDone() {
        JsSide js = JsSide.start();
        // Pairs with results and states: cancel gives 2 with state 2, the refused code gives 1
        // with state 2, and allow gives 0 with state 0.
        String[] links = {"cancel", LPAlexaAccount.DEFAULT_URL + "?code=unissued&scope=alexa%3Aall", "allow"};
        int[] results = {2, 1, 0};
        int[] states = {2, 2, 0};
        for (int i = 0; i < 3; i++) {
            // The count is taken before the call, so the await reads the notification this attempt
            // raises.
            int events = js.count("LPVSAccountStateChangeNotify");
            js.call("LPAlexaAccountRN", "login", js.context.callback("LPAlexaAccountRN.login"));
            lwa.browse(links[i]);
            assertEquals(results[i], js.await("LPAlexaAccountRN.login", i, 10000)[2]);
            assertEquals(states[i], js.await("LPVSAccountStateChangeNotify", events, 5000)[1]);
            assertEquals(states[i], js.call("LPAlexaAccountRN", "getState")[1]);
        }
        // the refused code was not sent again
        assertEquals(1, lwa.grants.stream().filter("refused"::equals).count());

        // the page is recreated by a configuration change: one result still, the user's
        js.call("LPAlexaAccountRN", "login", js.context.callback("LPAlexaAccountRN.login"));
        // Builds the login activity from the intent the app started, then recreates it as a
        // configuration change would.
        Robolectric.buildActivity(AlexaLoginActivity.class, shadowOf(js.activity.getApplication()).peekNextStartedActivity()).setup().recreate();
        // Recreating the page alone must report no result.
        assertNull(js.await("LPAlexaAccountRN.login", 3, 500));
        lwa.browse("allow");
        assertEquals(0, js.await("LPAlexaAccountRN.login", 3, 10000)[2]);
        assertNull(js.await("LPAlexaAccountRN.login", 4, 500));
    }
}
