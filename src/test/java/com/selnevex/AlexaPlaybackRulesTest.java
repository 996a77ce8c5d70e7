/*
 * Checks Play behaviours and ClearQueue behaviours, and the dropping of a Stop after a stream has
 * finished, through the ordered event list. Each step waits for the event it expects before
 * queueing the next, so every directive meets a known queue.
 */
package com.selnevex;

import static com.selnevex.AlexaMusicTest.play;
import static com.selnevex.AlexaMusicTest.playerEvents;
import static com.selnevex.stub.AlexaVoiceService.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selnevex.run.JsSide;

import org.junit.Test;

import java.util.Arrays;

public class AlexaPlaybackRulesTest extends AlexaStandIns {
    /**
     * Waits up to 10 s for the skip-th AudioPlayer event of that name, failing with the name as
     * the message.
     */
    private void await(JsSide js, String name, int skip) throws Exception {
        assertNotNull(name, js.await(() -> avs.await("AudioPlayer." + name, skip, 0), 10000));
    }

    /**
     * Play behaviours and ClearQueue behaviours act on the queue and the stream playing; each
     * event carries its stream's token; a PlaybackStopped after PlaybackFinished of the same
     * token is dropped, unless the stream started again.
     */
    @Test
    public void queueBehavioursTokensAndStoppedAfterFinished() throws Exception {
        JsSide js = signedIn();

        avs.queue(play("a", avs.audio("a-500"), "REPLACE_ALL", 0));
        avs.queue(play("b", avs.audio("b-500"), "ENQUEUE", 0));
        // REPLACE_ENQUEUED drops b, which is still waiting behind a, so c follows a directly.
        avs.queue(play("c", avs.audio("c-9000"), "REPLACE_ENQUEUED", 0));
        await(js, "PlaybackStarted", 1);
        avs.queue(play("d", avs.audio("d-500"), "ENQUEUE", 0));
        // This removes d but leaves c playing, hence state 1.
        avs.queue(directive("AudioPlayer", "ClearQueue", "{\"clearBehavior\":\"CLEAR_ENQUEUED\"}"));
        await(js, "PlaybackQueueCleared", 0);
        assertEquals(1, js.call("LPAVSPlayerRN", "getState")[1]);
        // REPLACE_ALL stops c and starts e, the third PlaybackStarted.
        avs.queue(play("e", avs.audio("e-9000"), "REPLACE_ALL", 0));
        await(js, "PlaybackStarted", 2);
        avs.queue(play("f", avs.audio("f-500"), "ENQUEUE", 0));
        await(js, "PlaybackStarted", 2);
        // CLEAR_ALL removes f and stops e, leaving state 2.
        avs.queue(directive("AudioPlayer", "ClearQueue", "{\"clearBehavior\":\"CLEAR_ALL\"}"));
        await(js, "PlaybackQueueCleared", 1);
        assertEquals(2, js.call("LPAVSPlayerRN", "getState")[1]);

        avs.queue(play("g", avs.audio("g-300"), "ENQUEUE", 0));
        await(js, "PlaybackFinished", 1);
        // This Stop arrives after g has finished, so its PlaybackStopped is dropped.
        avs.queue(directive("AudioPlayer", "Stop", "{}"));
        avs.queue(play("g", avs.audio("g-9000"), "REPLACE_ALL", 0));
        // g starts again under the same token as the fifth PlaybackStarted, so the next Stop is
        // reported.
        await(js, "PlaybackStarted", 4);
        avs.queue(directive("AudioPlayer", "Stop", "{}"));
        await(js, "PlaybackStopped", 2);
        assertEquals(Arrays.asList("PlaybackStarted a", "PlaybackNearlyFinished a", "PlaybackFinished a", "PlaybackStarted c",
                "PlaybackNearlyFinished c", "PlaybackQueueCleared", "PlaybackStopped c", "PlaybackStarted e", "PlaybackNearlyFinished e",
                "PlaybackStopped e", "PlaybackQueueCleared", "PlaybackStarted g", "PlaybackNearlyFinished g", "PlaybackFinished g",
                "PlaybackStarted g", "PlaybackNearlyFinished g", "PlaybackStopped g"), playerEvents(avs));
    }
}
