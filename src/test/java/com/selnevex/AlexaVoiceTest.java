/*
 * Runs a voice request over the phone's microphone (HFP): before sign-in, and again while offline,
 * starting recognition only plays a prompt. Once back online, the headset's question goes whole
 * into a Recognize event, and the answer's speech is reported started and finished with a token
 * tied to that request and played out as PCM. The bridge reports record states and progress notes
 * in a fixed order. A second question must begin with its own first bytes.
 */
package com.selnevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonObject;
import com.selnevex.run.JsSide;
import com.selnevex.stub.AlexaVoiceService;
import com.selnevex.stub.Headset;
import com.selnevex.stub.Speaker;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AlexaVoiceTest extends AlexaStandIns {
    @Test
    public void voiceRequestThroughThePhonesMicrophoneIsAnsweredWithSpeech() throws Exception {
        JsSide js = JsSide.start();
        Headset headset = Headset.connect(js.activity.getApplication());
        LPAVSManager manager = LPAVSManager.getInstance(js.activity);
        manager.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        // The shadow of the manager's sound pool records which raw resources were played as
        // prompts.
        ShadowSoundPool prompts = sounds(manager);

        js.call("LPAVSManagerRN", "startRecognize");
        // Not signed in yet, so recognition plays the no-login prompt.
        assertTrue(prompts.wasResourcePlayed(R.raw.no_login));

        signIn(js);
        avs.await("System.SynchronizeState", 0, 10000);

        ConnectivityManager connectivity = (ConnectivityManager) js.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back; null makes the device look offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast tells the app's connectivity receiver of the change.
        js.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        js.idle(50);
        js.call("LPAVSManagerRN", "startRecognize");
        assertTrue(prompts.wasResourcePlayed(R.raw.lostconnect));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        js.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        js.idle(50);
        // A second downchannel (index 1) is the sign that the app reconnected once online again.
        avs.await("directives", 1, 10000);

        AtomicInteger played = new AtomicInteger();
        // Sums the bytes handed to any AudioTrack; halved below, it counts 16-bit samples.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
        headset.say("/question.wav");
        js.call("LPAVSManagerRN", "startRecognize");
        // js.await keeps polling the supplier until it returns non-null or 15 s pass.
        AlexaVoiceService.Received recognize = js.await(() -> avs.await("SpeechRecognizer.Recognize", 0, 0), 15000);
        JsonObject header = recognize.metadata.getAsJsonObject("event").getAsJsonObject("header");
        assertTrue("the whole question came", recognize.audio.length > 69206);
        String token = token(js.await(() -> avs.await("SpeechSynthesizer.SpeechStarted", 0, 0), 5000));
        // The speech token must start with this Recognize's dialogRequestId plus "#heard-", tying
        // the answer to this question.
        assertTrue(token, token.startsWith(header.get("dialogRequestId").getAsString() + "#heard-"));
        assertEquals(token, token(js.await(() -> avs.await("SpeechSynthesizer.SpeechFinished", 0, 0), 10000)));
        // 160 frames × 576 samples = 92,160 samples, i.e. 184,320 bytes counted by the listener.
        assertEquals("the answer's 160 frames of 576 samples were played", 160 * 576, played.get() / 2);

        // Waits for the fourth record-state notification (index 3) so the event log read below is
        // complete.
        js.await("LPAVSRecordSpeechStateNotify", 3, 5000);
        List<Object> states = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        for (Object[] event : js.context.received()) {
            if (event[0].equals("LPAVSRecordSpeechStateNotify")) {
                states.add(event[1]);
            } else if (event[0].equals("LPAVSMessageNoteNotify")) {
                // Keeps only the text before the first " : " or " , ", so "Recorded Data : 12345"
                // compares as "Recorded Data" whatever follows.
                notes.add(((WritableNativeMap) event[1]).getString("message").split(" [:,] ")[0]);
            }
        }
        assertEquals(Arrays.asList(1, 2, 3, 0), states);
        assertEquals(Arrays.asList("Start AVS Recognize", "Start to send stream to VAD", "Receive Stop Capture", "Stop to Record",
                "Recorded Data", "Begin play", "Complete"), notes);
        assertTrue(js.count("LPAVSRecordStateNotify") > 0);

        // the next question's audio starts with it, not with the last read of the one before
        headset.say("/question.wav");
        js.call("LPAVSManagerRN", "startRecognize");
        // The second Recognize (index 1) must start with exactly the clip's bytes.
        byte[] question = Speaker.clip();
        byte[] audio = js.await(() -> avs.await("SpeechRecognizer.Recognize", 1, 0), 15000).audio;
        assertArrayEquals(question, Arrays.copyOf(audio, question.length));
    }
}
