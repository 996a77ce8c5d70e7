/*
 * Runs the library end to end against a cloud server and a broker, reading the broker's recorded
 * event strings. After sign-in, the test checks that the device connects with a last-will topic,
 * subscribes to shadow acceptances and publishes "online". It then pushes desired states for
 * navigate, call and page actions and checks the started activities, the subscribe callback and
 * the reported states. Finally it restarts, then signs in again, and counts registrations each
 * time.
 */
package com.zentalia.lpvr.iotlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.selnevex.stub.IotBroker;
import com.selnevex.stub.IotCloudServer;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IotMqttTest {
    /**
     * The device's shadow update topic. The library's subscription is to this topic plus
     * "/accepted".
     */
    private static final String UPDATE = "$aws/things/" + IotCalls.DEVICE + "/shadow/update";

    @Test
    public void deviceRegistersConnectsOverTlsAndActsOnShadowCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front because the call action is expected to start an ACTION_CALL activity.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        IotBroker broker = IotBroker.start();
        IotCloudServer server = new IotCloudServer();
        LPAWSIOTManager iot = IotCalls.start(app, server);
        // onSelected may run off the test thread while until() polls the list.
        List<String> pages = new CopyOnWriteArrayList<>();
        iot.setIotSubscribeCallback(new IotSubscribeCallback() {
            @Override
            public void onSelected(String bean) {
                pages.add(bean);
            }

            @Override
            public void onNovemberListMessageCome(NovemberBean msg) {
            }
        });
        IotCalls.signUpAndIn(server, iot.getLPAWSIOTAccount(), "ann", "Secret-1");
        // The accepted-topic subscription is awaited first, and the connect event is then asserted
        // directly, without waiting.
        IotCalls.until(() -> broker.events.contains("subscribe " + IotCalls.DEVICE + " " + UPDATE + "/accepted"));
        assertTrue(broker.events.contains("connect " + IotCalls.DEVICE + " lwt/things/" + IotCalls.DEVICE + "/shadow/update"));
        assertTrue(seen("publish " + IotCalls.DEVICE + " " + UPDATE + " ", "\"online\"", broker));

        broker.update(IotCalls.DEVICE, "{\"state\":{\"desired\":{\"simpleCard\":\"NavigateAction\",\"origin\":\"alexa\","
                + "\"navigateValue\":\"Berlin\",\"placeList\":[{\"placeId\":\"place-7\"}]}}}");
        // navigateValue becomes the destination, and the first placeId becomes
        // destination_place_id.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=Berlin&destination_place_id=place-7&travelmode=driving",
                nextActivity(app).getDataString());
        // The report echoes origin and simpleCard with result "success". The other desired fields
        // are not reported.
        assertTrue(seen("publish " + IotCalls.DEVICE + " " + UPDATE + " ",
                "{\"state\":{\"reported\":{\"origin\":\"alexa\",\"result\":\"success\",\"simpleCard\":\"NavigateAction\"}}}", broker));
        broker.update(IotCalls.DEVICE, "{\"state\":{\"desired\":{\"simpleCard\":\"CallAction\",\"contactPhoneNumber\":\"5551234\"}}}");
        Intent dial = nextActivity(app);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        broker.update(IotCalls.DEVICE, "{\"state\":{\"desired\":{\"simpleCard\":\"PageAction\",\"ordinalNumber\":\"2\"}}}");
        // The ordinal "2" reaches onSelected as a string.
        IotCalls.until(() -> pages.contains("2"));
        assertTrue(seen("publish " + IotCalls.DEVICE + " " + UPDATE + " ", "\"simpleCard\":\"PageAction\"", broker));

        // a later start reconnects with the stored registration, closing the earlier session first
        int events = broker.events.size();
        // The event count was taken before the restart, so only events after it are searched.
        iot = IotCalls.start(app, server);
        IotCalls.until(() -> broker.events.subList(events, broker.events.size())
                .contains("subscribe " + IotCalls.DEVICE + " " + UPDATE + "/accepted"));
        // The first connect or disconnect after the restart must be the disconnect, so the earlier
        // session closed before the reconnect.
        assertEquals("disconnect " + IotCalls.DEVICE, broker.events.subList(events, broker.events.size()).stream()
                .filter(e -> e.startsWith("connect ") || e.startsWith("disconnect ")).findFirst().get());
        // Still one registration, so the restart reused the stored one.
        assertEquals(1, registrations(server));

        // a new sign-in registers again and connects with the new certificate
        int before = broker.events.size();
        // The answers of this call are never read. The wait is on broker events instead.
        iot.getLPAWSIOTAccount().iotSignIn("ann", "Secret-1", new IotCalls());
        IotCalls.until(() -> broker.events.subList(before, broker.events.size())
                .contains("subscribe " + IotCalls.DEVICE + " " + UPDATE + "/accepted"));
        // The new sign-in raised the count to 2.
        assertEquals(2, registrations(server));

        iot.disconnect();
        IotCalls.until(() -> broker.events.get(broker.events.size() - 1).equals("disconnect " + IotCalls.DEVICE));
        server.stop();
    }

    private static boolean seen(String prefix, String text, IotBroker broker) {
        // Waits rather than checks, and returns true only once a match appears. A miss fails
        // through until()'s timeout assertion.
        IotCalls.until(() -> broker.events.stream().anyMatch(e -> e.startsWith(prefix) && e.contains(text)));
        return true;
    }

    private static Intent nextActivity(Application app) {
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the Intent. getNextStartedActivity removes what
        // it returns, so successive calls yield successive activities.
        IotCalls.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static int registrations(IotCloudServer server) {
        // Counts the server's recorded requests that begin with the register path.
        return (int) server.requests.stream().filter(r -> r.startsWith("/device/register ")).count();
    }
}
