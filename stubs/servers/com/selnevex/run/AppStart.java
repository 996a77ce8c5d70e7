/*
 * The app's start (README): boots MainApplication and MainActivity under Robolectric with the
 * stand-ins they need, then plays the JavaScript side briefly and prints what the native side
 * answers, signs in to Alexa against the stand-ins and asks Alexa a question through the phone's
 * microphone and an HFP headset. Run with: mvn -q test -Dtest=AppStart
 */
package com.selnevex.run;

import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.Headset;
import com.selnevex.stub.LoginWithAmazon;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AppStart {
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
    public void run() throws Exception {
        JsSide js = JsSide.start();
        for (String name : js.activity.getNativeModules().keySet()) {
            System.out.println("[JS] NativeModules." + name + " constants " + js.constants(name));
        }
        js.call("LPAVSManagerRN", "getVersion");
        js.call("LPAVSManagerRN", "getSpeechState");
        js.call("LPAVSManagerRN", "hasInstalledAlexa");
        js.call("LPAlexaAccountRN", "getState");
        js.call("LPAVSBTManagerRN", "getState");
        js.call("LPAVSBTManagerRN", "getDeviceInformation");
        js.call("LPAVSPlayerRN", "getState");
        js.call("LPAVSPlayerRN", "getVolume");
        js.call("LPAVSPlayerRN", "getIsPlaying");
        js.call("LPAVSOTAManagerRN", "getIsUpgrading");

        // Signs in: the login activity's page is the stand-in's, and its "allow" link is followed.
        js.call("LPAlexaAccountRN", "login", js.context.callback("LPAlexaAccountRN.login"));
        lwa.browse("allow");
        js.await("LPAlexaAccountRN.login", 0, 10000);
        avs.await("ping", 0, 10000);
        js.call("LPAlexaAccountRN", "getState");

        // A voice request over HFP: the headset's wearer asks a question, Alexa answers it with
        // speech, which the phone plays, and a card.
        Headset headset = Headset.connect(js.activity.getApplication());
        LPAVSManager.getInstance(js.activity).setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
        headset.say("/question.wav");
        avs.reply(AlexaVoiceService.directive("TemplateRuntime", "RenderTemplate", "{\"token\":\"card\",\"type\":\"BodyTemplate1\","
                + "\"title\":{\"mainTitle\":\"Alexa\",\"subTitle\":\"Your question\"},\"textField\":\"Here is the answer.\"}"));
        js.call("LPAVSManagerRN", "startRecognize");
        js.await(() -> avs.await("SpeechSynthesizer.SpeechFinished", 0, 0), 20000);
        js.await("LPAVSRecordSpeechStateNotify", 3, 5000);
        System.out.println("[phone] played " + played.get() / 48 + " ms of Alexa's speech (24 kHz mono)");
        IotExample.run(js);
    }
}
