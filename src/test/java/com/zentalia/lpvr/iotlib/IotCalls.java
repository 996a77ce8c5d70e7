/*
 * Collects the asynchronous answers of the library's account calls and hands them to a test one at
 * a time, running the main looper until each answer arrives. Success and both failure callbacks
 * append to one ordered list, and next() keeps its own read position, so answers are taken in
 * arrival order. Static helpers restart the library on a fixed device id and run the sign-up,
 * confirm and sign-in sequence that a test needs before the device connects.
 */
package com.zentalia.lpvr.iotlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.selnevex.stub.IotCloudServer;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Records the answers of iotlib's calls, in order, and waits for them while the main looper runs.
 */
class IotCalls implements IotCloudCallback {
    static final String DEVICE = "device-1";
    /**
     * A copy-on-write list lets the callbacks add from any thread while next() reads size and
     * elements without a lock.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    /**
     * Index of the next answer to hand out. Only next() moves it, from the test thread.
     */
    private int seen;

    @Override
    public void onSuccess(ResponseEntity responseEntity) {
        answers.add(responseEntity);
    }

    @Override
    public void onFailure(String message) {
        answers.add(message);
    }

    @Override
    public void onFailure(Exception e) {
        answers.add(e);
    }

    /** The next answer: the ResponseEntity, the failure message or the Exception. */
    Object next() {
        // The index is taken before waiting. The first call waits for size > 0 and returns element
        // 0, and the second waits for size > 1.
        int n = seen++;
        until(() -> answers.size() > n);
        return answers.get(n);
    }

    ResponseEntity ok() {
        Object answer = next();
        assertTrue("expected success, got " + answer, answer instanceof ResponseEntity);
        return (ResponseEntity) answer;
    }

    static void until(BooleanSupplier done) {
        // Each pass runs 10 ms of main-looper time so that posted callbacks fire, then sleeps 10
        // ms of real time for background threads. The assertion fails once 20 s have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the library as the app's next launch would: on this device, against the server. */
    static LPAWSIOTManager start(Context context, IotCloudServer server) throws Exception {
        server.pointAt(context);
        // The test expects DEVICE in every topic, so it is written into the secure settings before
        // the library starts.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // Nulls the manager's private static instance field, so each start reaches getInstance
        // with no instance set.
        Field instance = LPAWSIOTManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return LPAWSIOTManager.getInstance(context);
    }

    /** Signs up, confirms with the mailed code and signs in. */
    static void signUpAndIn(IotCloudServer server, LPAWSIOTAccount account, String user, String password) {
        IotCalls calls = new IotCalls();
        account.iotSignUp(user, password, user + "@example.com", calls);
        calls.ok();
        // The code is the one the server recorded for this user. Because one IotCalls is reused,
        // each ok() consumes the answer of the call just made.
        account.iotConfirmSignup(user, server.codes.get(user), calls);
        calls.ok();
        account.iotSignIn(user, password, calls);
        calls.ok();
        assertEquals(0, account.getAccountState());
    }
}
