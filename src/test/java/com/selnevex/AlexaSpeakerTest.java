/*
 * Checks that Speaker directives and system volume changes set the music stream through
 * AudioManager, and that each event reports the volume and mute state derived from it.
 */
package com.selnevex;

import static com.selnevex.stub.AlexaVoiceService.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.google.gson.JsonObject;
import com.selnevex.run.JsSide;

import org.junit.Test;

public class AlexaSpeakerTest extends AlexaStandIns {
    /**
     * Renders the skip-th Speaker event as its volume, with " muted" appended when muted is true.
     */
    private static String payload(String name, int skip) throws InterruptedException {
        JsonObject payload = payload(avs.await("Speaker." + name, skip, 5000));
        return payload.get("volume") + (payload.get("muted").getAsBoolean() ? " muted" : "");
    }

    /**
     * The music stream has 15 steps: a percent becomes a step rounded away from zero, clamped to
     * 0..15, and the events report the step as a percent again.
     */
    @Test
    public void speakerDirectivesAndSystemChangesSetAndReportTheVolume() throws Exception {
        JsSide js = signedIn();
        AudioManager audio = (AudioManager) js.activity.getSystemService(Context.AUDIO_SERVICE);

        // SetVolume 1 is 0.15 step, rounded to 1 and reported as 6. AdjustVolume -10 is -1.5,
        // rounded to -2, clamped to 0 and muted. SetVolume 100 is 15. -10 from 15 gives 13,
        // reported as 86. +20 adds 3 steps, clamped to 15.
        String[] directives = {"SetVolume\",1", "AdjustVolume\",-10", "SetVolume\",100", "AdjustVolume\",-10", "AdjustVolume\",20"};
        String[] reported = {"6", "0 muted", "100", "86", "100"};
        for (int i = 0; i < directives.length; i++) {
            // Splitting on the quote and comma yields the directive name and its volume.
            String[] d = directives[i].split("\",");
            avs.queue(directive("Speaker", d[0], "{\"volume\":" + d[1] + "}"));
            assertEquals(directives[i], reported[i], payload("VolumeChanged", i));
        }
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        avs.queue(directive("Speaker", "SetMute", "{\"mute\":true}"));
        assertEquals("100 muted", payload("MuteChanged", 0));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // unmuted at step 0, the stream comes back at step 4
        avs.queue(directive("Speaker", "AdjustVolume", "{\"volume\":-100}"));
        avs.queue(directive("Speaker", "SetMute", "{\"mute\":false}"));
        // Step 4 reports as 4 times 100 over 15, truncated to 26.
        assertEquals("26", payload("MuteChanged", 1));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        js.activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        js.idle(50);
        // The index is 6 because the AdjustVolume of -100 produced event 5; step 7 reports as 46.
        assertEquals("46", payload("VolumeChanged", 6));
    }
}
