/*
 * Checks that changeLocal maps an id to a locale, sends it in a SettingsUpdated event, and returns
 * in element 2 of the result 0 when the server accepts it or -1 when it answers 400.
 */
package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selnevex.run.JsSide;

import org.junit.Test;

public class AlexaLocaleTest extends AlexaStandIns {
    /**
     * Returns the settings array of the skip-th SettingsUpdated event, waiting up to 5000 ms.
     */
    private static String setting(int skip) throws InterruptedException {
        return payload(avs.await("Settings.SettingsUpdated", skip, 5000)).getAsJsonArray("settings").toString();
    }

    @Test
    public void changeLocalSendsTheLocaleOfItsIdOrReportsTheRefusal() throws Exception {
        JsSide js = signedIn();

        assertEquals(0, js.call("LPAVSManagerRN", "changeLocal", 0)[2]);
        assertEquals("[{\"key\":\"locale\",\"value\":\"en-US\"}]", setting(0));
        assertEquals(0, js.call("LPAVSManagerRN", "changeLocal", 5)[2]);
        assertEquals("[{\"key\":\"locale\",\"value\":\"ja-JP\"}]", setting(1));
        // the table holds six locales: an id past it is no locale and sends nothing
        RuntimeException outside = assertThrows(RuntimeException.class, () -> js.call("LPAVSManagerRN", "changeLocal", 6));
        // The index error comes back wrapped twice by the call path.
        assertTrue(outside.getCause().getCause() instanceof ArrayIndexOutOfBoundsException);

        // From here on, every SettingsUpdated is answered 400 with no body.
        avs.answer("Settings.SettingsUpdated", (event, exchange) -> exchange.sendResponseHeaders(400, -1));
        assertEquals(-1, js.call("LPAVSManagerRN", "changeLocal", 2)[2]);
        assertEquals("[{\"key\":\"locale\",\"value\":\"en-GB\"}]", setting(2));
        // The refused event is not sent again.
        assertNull(avs.await("Settings.SettingsUpdated", 3, 0));
    }
}
