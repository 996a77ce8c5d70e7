/*
 * The README's IoT example, played by the start: the IoT library signs up and in against the
 * account server stand-in, its device connects to the broker stand-in over TLS, and the shadow
 * sends it a PageAction that reaches the app's IotSubscribeCallback. Every answer is printed.
 */
package com.selnevex.run;

import android.content.Context;
import android.provider.Settings;

import com.selnevex.stub.IotBroker;
import com.selnevex.stub.IotCloudServer;
import com.zentalia.lpvr.iotlib.LPAWSIOTAccount;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IotExample {
    private static final String DEVICE = "device-1";

    public static void run(JsSide js) throws Exception {
        Context context = js.activity.getApplicationContext();
        IotBroker broker = IotBroker.start();
        IotCloudServer server = new IotCloudServer();
        server.pointAt(context);
        // The subscription topic awaited below is built from DEVICE, so the device must be known
        // by this same ANDROID_ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // Callbacks append to this list and until reads it; its size tells how many steps have
        // answered.
        List<String> answers = new CopyOnWriteArrayList<>();

        LPAWSIOTManager iot = LPAWSIOTManager.getInstance(context);
        iot.setIotSubscribeCallback(new IotSubscribeCallback() {
            @Override
            public void onSelected(String ordinalNumber) {
                print(answers, "[IoT] command PageAction selects " + ordinalNumber);
            }

            @Override
            public void onNovemberListMessageCome(NovemberBean msg) {
                print(answers, "[IoT] command NavigateAction lists places");
            }
        });
        LPAWSIOTAccount account = iot.getLPAWSIOTAccount();
        account.iotSignUp("ann", "Secret-1", "ann@example.com", answer("iotSignUp", answers));
        until(js, answers, 1);
        account.iotConfirmSignup("ann", server.codes.get("ann"), answer("iotConfirmSignup", answers));
        until(js, answers, 2);
        account.iotSignIn("ann", "Secret-1", answer("iotSignIn", answers));
        until(js, answers, 3);
        String subscribed = "subscribe " + DEVICE + " $aws/things/" + DEVICE + "/shadow/update/accepted";
        // Polls in 20 ms steps, for up to about 20 s. It moves on without error if the
        // subscription never appears.
        for (int i = 0; i < 1000 && !broker.events.contains(subscribed); i++) {
            js.idle(20);
        }
        for (String event : broker.events) {
            if (event.startsWith("connect ") || event.startsWith("subscribe ")) {
                System.out.println("[IoT] broker: " + event);
            }
        }
        broker.update(DEVICE, "{\"state\":{\"desired\":{\"simpleCard\":\"PageAction\",\"ordinalNumber\":\"2\"}}}");
        until(js, answers, 4);
        iot.disconnect();
        server.stop();
    }

    /**
     * Each possible outcome adds exactly one line, so a failed call still advances the count that
     * until waits for.
     */
    private static IotCloudCallback answer(String call, List<String> answers) {
        return new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                print(answers, "[IoT] " + call + " answers code " + responseEntity.getCode());
            }

            @Override
            public void onFailure(String message) {
                print(answers, "[IoT] " + call + " fails: " + message);
            }

            @Override
            public void onFailure(Exception e) {
                print(answers, "[IoT] " + call + " fails: " + e);
            }
        };
    }

    private static void print(List<String> answers, String line) {
        System.out.println(line);
        answers.add(line);
    }

    /**
     * Returns once count lines exist or after 1000 idles of 20 ms. A missed answer shows only as a
     * missing printed line.
     */
    private static void until(JsSide js, List<String> answers, int count) {
        for (int i = 0; i < 1000 && answers.size() < count; i++) {
            js.idle(20);
        }
    }
}
