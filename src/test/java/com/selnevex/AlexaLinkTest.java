/*
 * Follows the link after sign-in. The first SynchronizeState carries the speaker context and pings
 * follow. An inactivity report is sent at one hour, and directives reset inactivity and set the
 * volume. SetEndpoint moves traffic to a second server, and destroying the connection service ends
 * the downchannel. Private fields are set and read by reflection so the test need not wait an
 * hour.
 */
package com.selnevex;

import static com.selnevex.stub.AlexaVoiceService.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selnevex.run.JsSide;
import com.selnevex.stub.AlexaVoiceService;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.ZentaLiaAVSConnectionService;
import com.zentalia.lpvr.avslib.utility.AvsUtil;

import org.junit.Test;

import java.lang.reflect.Field;

public class AlexaLinkTest extends AlexaStandIns {
    @Test
    public void linkSynchronizesPingsReportsAndAppliesDirectives() throws Exception {
        JsSide js = signedIn();

        String context = avs.await("System.SynchronizeState", 0, 10000).metadata.getAsJsonArray("context").toString();
        assertTrue(context, context.contains("{\"namespace\":\"Speaker\",\"name\":\"VolumeState\"}"));
        assertNotNull(avs.await("ping", 0, 5000));

        // an hour without activity, less two seconds
        Field inactivity = LPAVSManager.class.getDeclaredField("inactivitySeconds");
        inactivity.setAccessible(true);
        // Two seconds later the counter reaches 3600, and the report carries exactly that value.
        inactivity.setInt(LPAVSManager.getInstance(js.activity), 3598);
        assertEquals(3600, payload(avs.await("System.UserInactivityReport", 0, 5000)).get("inactiveTimeInSeconds").getAsInt());

        avs.queue(directive("System", "ResetUserInactivity", "{}"));
        avs.queue(directive("Speaker", "SetVolume", "{\"volume\":50}"));
        // 50 percent of the 15 music steps is 7.5, rounded to 8. It is reported back as 8 times
        // 100 over 15, truncated to 53, while getVolume returns the step itself.
        assertEquals(53, payload(avs.await("Speaker.VolumeChanged", 0, 5000)).get("volume").getAsInt());
        assertEquals(8, js.call("LPAVSPlayerRN", "getVolume")[1]);
        // The ResetUserInactivity queued before the volume brought the counter back near zero.
        assertTrue(inactivity.getInt(LPAVSManager.getInstance(js.activity)) < 5);

        // the new endpoint answers SynchronizeState with a multipart answer whose directive is applied
        AlexaVoiceService moved = AlexaVoiceService.start(lwa);
        // On the new server this answer replaces the default reply to SynchronizeState, and its
        // multipart body carries one SetVolume.
        moved.answer("System.SynchronizeState", (event, exchange) -> AlexaVoiceService.multipart(exchange,
                AlexaVoiceService.json(directive("Speaker", "SetVolume", "{\"volume\":100}"))));
        avs.queue(directive("System", "SetEndpoint", "{\"endpoint\":\"" + moved.url() + "\"}"));
        assertNotNull(moved.await("System.SynchronizeState", 0, 10000));
        // The new endpoint is persisted under url_endpoint.
        assertEquals(moved.url(), AvsUtil.getPreferences(js.activity).getString("url_endpoint", null));
        assertEquals(100, payload(moved.await("Speaker.VolumeChanged", 0, 5000)).get("volume").getAsInt());

        // the service destroyed, its downchannel ends and stays down
        js.idle(2500);
        // Downchannel requests are counted after a pause, so any one already opened to the new
        // server is included.
        long downchannels = moved.received().stream().filter(r -> r.name.equals("directives")).count();
        Field service = LPAVSManager.class.getDeclaredField("downchannelService");
        service.setAccessible(true);
        ((ZentaLiaAVSConnectionService) service.get(LPAVSManager.getInstance(js.activity))).onDestroy();
        js.idle(4000);
        // No new downchannel request arrives in the four seconds after onDestroy.
        assertEquals(downchannels, moved.received().stream().filter(r -> r.name.equals("directives")).count());
    }
}
