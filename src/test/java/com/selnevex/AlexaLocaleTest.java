package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selnevex.run.HostApplication;
import com.selnevex.run.JsSide;
import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.LoginWithAmazon;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AlexaLocaleTest {
    private static LoginWithAmazon lwa;
    private static AlexaVoiceService avs;

    @BeforeClass
    public static void standIns() {
        lwa = LoginWithAmazon.start();
        avs = AlexaVoiceService.start(lwa);
        HostApplication.settings.putAll(lwa.settings());
        HostApplication.settings.putAll(avs.settings());
    }

    private static String setting(int skip) throws InterruptedException {
        return avs.await("Settings.SettingsUpdated", skip, 5000).metadata.getAsJsonObject("event")
                .getAsJsonObject("payload").getAsJsonArray("settings").toString();
    }

    @Test
    public void changeLocalSendsTheLocaleOfItsIdOrReportsTheRefusal() throws Exception {
        JsSide js = JsSide.start();
        js.call("LPAlexaAccountRN", "login", js.context.callback("LPAlexaAccountRN.login"));
        lwa.browse("allow");
        assertEquals(0, js.await("LPAlexaAccountRN.login", 0, 10000)[2]);

        assertEquals(0, js.call("LPAVSManagerRN", "changeLocal", 0)[2]);
        assertEquals("[{\"key\":\"locale\",\"value\":\"en-US\"}]", setting(0));
        assertEquals(0, js.call("LPAVSManagerRN", "changeLocal", 5)[2]);
        assertEquals("[{\"key\":\"locale\",\"value\":\"ja-JP\"}]", setting(1));
        // the table holds six locales: an id past it is no locale and sends nothing
        RuntimeException outside = assertThrows(RuntimeException.class, () -> js.call("LPAVSManagerRN", "changeLocal", 6));
        assertTrue(outside.getCause().getCause() instanceof ArrayIndexOutOfBoundsException);

        avs.answer("Settings.SettingsUpdated", (event, exchange) -> exchange.sendResponseHeaders(400, -1));
        assertEquals(-1, js.call("LPAVSManagerRN", "changeLocal", 2)[2]);
        assertEquals("[{\"key\":\"locale\",\"value\":\"en-GB\"}]", setting(2));
        assertNull(avs.await("Settings.SettingsUpdated", 3, 0));
    }
}
