package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selnevex.run.HostApplication;
import com.selnevex.run.JsSide;
import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.LoginWithAmazon;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Test base for the jobs that reach Alexa: the Login with Amazon and Alexa Voice Service
 * stand-ins, started once per class, with the app pointed at them before it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public abstract class AlexaStandIns {
    static LoginWithAmazon lwa;
    static AlexaVoiceService avs;

    @BeforeClass
    public static void standIns() {
        lwa = LoginWithAmazon.start();
        avs = AlexaVoiceService.start(lwa);
        HostApplication.settings.putAll(lwa.settings());
        HostApplication.settings.putAll(avs.settings());
    }

    /**
     * Starts the app and signs in.
     */
    static JsSide signedIn() {
        JsSide js = JsSide.start();
        signIn(js);
        return js;
    }

    /**
     * The user signs in to Alexa and allows the app.
     */
    static void signIn(JsSide js) {
        js.call("LPAlexaAccountRN", "login", js.context.callback("LPAlexaAccountRN.login"));
        lwa.browse("allow");
        assertEquals(0, js.await("LPAlexaAccountRN.login", 0, 10000)[2]);
    }

    /**
     * The prompts and alert sounds the app plays.
     */
    static ShadowSoundPool sounds(LPAVSManager manager) throws ReflectiveOperationException {
        Field pool = LPAVSManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(manager));
    }

    /**
     * Whether the audio holds these bytes.
     */
    static boolean holds(byte[] audio, byte[] part) {
        return new String(audio, StandardCharsets.ISO_8859_1).contains(new String(part, StandardCharsets.ISO_8859_1));
    }

    static JsonObject payload(AlexaVoiceService.Received event) {
        return event.metadata.getAsJsonObject("event").getAsJsonObject("payload");
    }

    /**
     * The payload of the named context state (AlertsState, IndicatorState…) that the skip-th
     * PlaybackController.NextCommandIssued carried; null when it carried none.
     */
    static JsonObject contextState(String name, int skip) throws InterruptedException {
        for (JsonElement context : avs.await("PlaybackController.NextCommandIssued", skip, 5000).metadata.getAsJsonArray("context")) {
            JsonObject state = context.getAsJsonObject();
            if (state.getAsJsonObject("header").get("name").getAsString().equals(name)) {
                return state.getAsJsonObject("payload");
            }
        }
        return null;
    }

    static String token(AlexaVoiceService.Received event) {
        return payload(event).get("token").getAsString();
    }
}
