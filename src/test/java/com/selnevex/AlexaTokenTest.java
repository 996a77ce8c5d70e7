/*
 * Checks the sign-in token's life: after sign-in the stored expiry lies about 3000 s ahead, and
 * forcing it into the past makes the next bridged call fetch a refresh grant whose new token the
 * later events and downchannel carry. Signing out then clears both stored tokens, reports the
 * signed-out account state and leaves the downchannel shut, so a queued directive has no effect.
 */
package com.selnevex;

import static com.selnevex.stub.AlexaVoiceService.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import com.selnevex.run.JsSide;
import com.zentalia.lpvr.avslib.utility.AvsUtil;

import org.junit.Test;

import java.util.Arrays;

public class AlexaTokenTest extends AlexaStandIns {
    @Test
    public void expiredTokenIsRefreshedAndSignOutEndsTheLink() throws Exception {
        JsSide js = signedIn();
        // The first SynchronizeState's token is kept so the refreshed one can be shown to differ.
        String token = avs.await("System.SynchronizeState", 0, 10000).token;
        assertNotNull(avs.await("ping", 0, 5000));

        // the token counts as expired 600 s before its 3600 s; until then no check refreshes it
        SharedPreferences prefs = AvsUtil.getPreferences(js.activity);
        // 3600 s less the 600 s margin is 3,000,000 ms ahead of now; the 10,000 ms tolerance
        // covers the time sign-in took.
        assertEquals(System.currentTimeMillis() + 3000000, prefs.getLong("token_expires_112017", 0), 10000);
        assertEquals(Arrays.asList("authorization_code"), lwa.grants);

        // An expiry 1 ms in the past makes the stored token count as expired without waiting.
        prefs.edit().putLong("token_expires_112017", System.currentTimeMillis() - 1).apply();
        assertEquals(0, js.call("LPAVSManagerRN", "changeLocal", 2)[2]);
        assertEquals(Arrays.asList("authorization_code", "refresh_token"), lwa.grants);
        // No wait is given: the settings event must already be in by the time changeLocal has
        // answered.
        String refreshed = avs.await("Settings.SettingsUpdated", 0, 0).token;
        assertNotEquals(token, refreshed);
        // The second downchannel (index 1) opens with the new token.
        assertEquals(refreshed, avs.await("directives", 1, 10000).token);

        // Counting first lets the await below see only notifications that come after logout.
        int events = js.count("LPVSAccountStateChangeNotify");
        assertEquals(0, js.call("LPAlexaAccountRN", "logout")[2]);
        assertEquals(2, js.await("LPVSAccountStateChangeNotify", events, 5000)[1]);
        assertFalse(prefs.contains("access_token_112017") || prefs.contains("refresh_token_112017"));
        assertEquals(2, js.call("LPAlexaAccountRN", "getState")[1]);
        // the downchannel is closed and stays closed: a directive queued now is not applied
        int downchannels = (int) avs.received().stream().filter(r -> r.name.equals("directives")).count();
        avs.queue(directive("Speaker", "SetVolume", "{\"volume\":50}"));
        js.idle(3000);
        // The volume stays 0 because the SetVolume 50 directive never reached the player.
        assertEquals(0, js.call("LPAVSPlayerRN", "getVolume")[1]);
        assertEquals(downchannels, avs.received().stream().filter(r -> r.name.equals("directives")).count());
    }
}
