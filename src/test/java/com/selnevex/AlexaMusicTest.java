/*
 * Drives the audio player through Play directives, JS calls and media buttons, then checks the
 * exact order of the AudioPlayer and PlaybackController events the server received. play and
 * playerEvents are shared with the playback rules and sign-out tests. Media buttons go through the
 * platform media session reached by reflection, so they take the same path as a key event from the
 * system.
 */
package com.selnevex;

import static com.selnevex.stub.AlexaVoiceService.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selnevex.run.JsSide;
import com.selnevex.stub.AlexaVoiceService;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlexaMusicTest extends AlexaStandIns {
    /**
     * Builds a Play directive whose audioItemId and stream token are both the given token.
     * reportDelay sets progressReportDelayInMilliseconds; streams given 0 here report no
     * ProgressReportDelayElapsed in the expected list.
     */
    static String play(String token, String url, String behavior, int reportDelay) {
        return directive("AudioPlayer", "Play", "{\"playBehavior\":\"" + behavior + "\",\"audioItem\":{\"audioItemId\":\"" + token
                + "\",\"stream\":{\"url\":\"" + url + "\",\"offsetInMilliseconds\":0,\"token\":\"" + token
                + "\",\"progressReport\":{\"progressReportDelayInMilliseconds\":" + reportDelay + "}}}}");
    }

    /**
     * A media button as the system hands it to the app's active media session.
     */
    private static void press(JsSide js, int keyCode) throws Exception {
        // Reaches the app's MediaSessionCompat, then its framework MediaSession, then the stub the
        // system calls into.
        Field field = LPAVSManager.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(LPAVSManager.getInstance(js.activity))).getMediaSession();
        field = MediaSession.class.getDeclaredField("mCbStub");
        field.setAccessible(true);
        Object system = field.get(session);
        // Calls the stub as a media controller would, passing an ACTION_UP key event wrapped in a
        // media button intent.
        system.getClass().getMethod("onMediaButtonFromController", String.class, int.class, int.class, Intent.class).invoke(system, "android", 0, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        // Lets the looper run the session callback before the test reads player state.
        js.idle(10);
    }

    /**
     * The AudioPlayer and PlaybackController events the service got, with the stream's token.
     */
    static List<String> playerEvents(AlexaVoiceService avs) {
        List<String> events = new ArrayList<>();
        for (AlexaVoiceService.Received r : avs.received()) {
            if (r.name.startsWith("AudioPlayer.") || r.name.startsWith("PlaybackController.")) {
                // Events without a token, such as the CommandIssued ones, get no suffix.
                JsonElement token = payload(r).get("token");
                // The namespace is cut off, so AudioPlayer.PlaybackStarted with token song becomes
                // "PlaybackStarted song".
                events.add(r.name.substring(r.name.indexOf('.') + 1) + (token == null ? "" : " " + token.getAsString()));
            }
        }
        return events;
    }

    @Test
    public void playDirectivesPlayAndJsAndMediaButtonsControlThePlayer() throws Exception {
        JsSide js = signedIn();

        avs.queue(play("song", avs.audio("song-2000"), "REPLACE_ALL", 500));
        // the sign-in's reset to idle may come after this is queued
        assertTrue(js.awaitValue("LPVSPlayerStateChangeNotify", 1, 1, 10000));
        assertEquals(true, js.call("LPAVSPlayerRN", "getIsPlaying")[1]);
        assertEquals(2000, js.call("LPAVSPlayerRN", "getDuration")[1]);
        assertTrue(js.call("LPAVSPlayerRN", "getCurrentTime")[1] instanceof Integer);
        js.call("LPAVSPlayerRN", "pause");
        // Pause leaves state 3 and play state 1; after the queue has played out the state is 5.
        assertEquals(3, js.call("LPAVSPlayerRN", "getState")[1]);
        js.call("LPAVSPlayerRN", "play");
        assertEquals(1, js.call("LPAVSPlayerRN", "getState")[1]);
        // A PLAY key while playing pauses, as the expected events show with PlaybackPaused then
        // PauseCommandIssued; the next PLAY resumes.
        press(js, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(false, js.call("LPAVSPlayerRN", "getIsPlaying")[1]);
        press(js, KeyEvent.KEYCODE_MEDIA_PLAY);
        js.call("LPAVSPlayerRN", "next");
        js.call("LPAVSPlayerRN", "previous");
        press(js, KeyEvent.KEYCODE_MEDIA_NEXT);
        press(js, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        js.call("LPAVSPlayerRN", "setVolume", 5);
        assertEquals(5, js.call("LPAVSPlayerRN", "getVolume")[1]);

        // This is enqueued behind the song. A playlist url yields a single Started and Finished
        // pair under one token.
        avs.queue(play("list", avs.playlist("a-300", "b-300"), "ENQUEUE", 0));
        assertNotNull(js.await(() -> avs.await("AudioPlayer.PlaybackFinished", 1, 0), 10000));
        // The second playlist entry was fetched from the server, so both entries played.
        assertNotNull(avs.await("/audio/b-300.wav", 0, 0));
        // The cid: stream takes its audio from a part attached to the answer, queued here under
        // the same id.
        avs.queue(play("tone", "cid:tone", "ENQUEUE", 0));
        avs.queueAudio("tone", AlexaVoiceService.wav(300));
        assertNotNull(js.await(() -> avs.await("AudioPlayer.PlaybackFinished", 2, 0), 10000));
        assertEquals(5, js.call("LPAVSPlayerRN", "getState")[1]);
        // ProgressReportDelayElapsed for song comes after the button presses, 500 ms into the 2000
        // ms stream.
        assertEquals(Arrays.asList("PlaybackStarted song", "PlaybackNearlyFinished song", "PlaybackPaused song", "PauseCommandIssued",
                "PlaybackResumed song", "PlayCommandIssued", "PlaybackPaused song", "PauseCommandIssued", "PlaybackResumed song",
                "PlayCommandIssued", "NextCommandIssued", "PreviousCommandIssued", "NextCommandIssued", "PreviousCommandIssued",
                "ProgressReportDelayElapsed song", "PlaybackFinished song", "PlaybackStarted list", "PlaybackNearlyFinished list",
                "PlaybackFinished list", "PlaybackStarted tone", "PlaybackNearlyFinished tone", "PlaybackFinished tone"), playerEvents(avs));
        JsonObject finished = payload(avs.await("AudioPlayer.PlaybackFinished", 0, 0));
        // The finishing offset equals the full 2000 ms.
        assertEquals(2000, finished.get("offsetInMilliseconds").getAsInt());
    }
}
