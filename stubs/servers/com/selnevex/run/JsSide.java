/*
 * Stand-in for the app's JavaScript side (the bundle is not part of this project): it starts the
 * host screen under Robolectric, calls the native modules' @ReactMethods by name as
 * NativeModules.X.y(...) would, and reads the device events and callback answers they send back.
 */
package com.selnevex.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class JsSide {
    /**
     * The platform's normal permissions: a device grants those the manifest asks for when the app
     * is installed (Robolectric knows no protection levels of the platform's permissions).
     */
    private static final List<String> NORMAL = Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final ReactApplicationContext context;

    private JsSide(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.context = activity.getReactContext();
    }

    /**
     * Creates, starts and resumes the host screen; it is never destroyed, because MainActivity
     * ends the process in onDestroy. The app is installed first: its normal permissions are
     * granted, the dangerous ones wait for the permission screen.
     */
    public static JsSide start() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (NORMAL.contains(permission)) {
                    shadowOf(app).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        MediaPlayerHost.install();
        JsSide js = new JsSide(Robolectric.buildActivity(MainActivity.class).setup());
        // On a device the system's sticky connectivity broadcast reaches a receiver soon after it
        // registers; Robolectric has none to send.
        js.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        js.idle(100);
        return js;
    }

    public NativeModule module(String name) {
        return activity.getNativeModules().get(name);
    }

    public Map<String, Object> constants(String module) {
        return ((ReactContextBaseJavaModule) module(module)).getConstants();
    }

    /**
     * Calls the module's @ReactMethod; a Callback parameter left out is added, named
     * "module.method", and its answer is returned (null when it did not come within the wait).
     */
    public Object[] call(String module, String method, Object... args) {
        for (Method m : module(module).getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getAnnotation(ReactMethod.class) == null) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] full = new Object[types.length];
            System.arraycopy(args, 0, full, 0, args.length);
            String name = module + "." + method;
            int answers = count(name);
            boolean withCallback = args.length < types.length && types[types.length - 1] == Callback.class;
            if (withCallback) {
                full[types.length - 1] = context.callback(name);
            }
            System.out.println("[JS] call " + name);
            try {
                m.invoke(module(module), full);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            return withCallback ? await(name, answers, 5000) : null;
        }
        throw new IllegalArgumentException("No @ReactMethod " + module + "." + method);
    }

    public int count(String name) {
        int n = 0;
        for (Object[] entry : context.received()) {
            if (entry[0].equals(name)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Waits until at least times entries of that name carry value (for a map, its "message"),
     * running the main looper meanwhile; false when they did not come in time.
     */
    public boolean awaitValue(String name, Object value, int times, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            int seen = 0;
            for (Object[] entry : context.received()) {
                Object v = entry.length < 2 ? null : entry[1] instanceof WritableNativeMap
                        ? ((WritableNativeMap) entry[1]).getString("message") : entry[1];
                seen += entry[0].equals(name) && value.equals(v) ? 1 : 0;
            }
            if (seen >= times) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(10);
        }
    }

    /**
     * Waits for the entry after the first skip ones of that name, running the main looper
     * meanwhile; null when it did not come in time.
     */
    public Object[] await(String name, int skip, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Object[] entry : context.received()) {
                if (entry[0].equals(name) && seen++ == skip) {
                    return entry;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            idle(10);
        }
    }

    /**
     * Runs the main looper until the check answers non-null; null when it did not in time.
     */
    public <T> T await(Callable<T> check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        T answer;
        while ((answer = check.call()) == null && System.currentTimeMillis() < end) {
            idle(10);
        }
        return answer;
    }

    /**
     * Lets millis of real time pass while the main looper runs its due work.
     */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
