/*
 * Stand-in for React Native (the real bridge is native Android code that cannot load on a JVM).
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The modules' context. What the JavaScript side receives (device events and callback answers)
 * is checked by the bridge's argument rule, printed and kept in order in received().
 */
public class ReactApplicationContext extends ContextWrapper {
    private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> received = new ArrayList<>();
    private volatile boolean active;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
    }

    public boolean hasActiveCatalystInstance() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void onHostResume() {
        for (LifecycleEventListener listener : listeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : listeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : listeners) {
            listener.onHostDestroy();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (!active) {
            throw new IllegalStateException("No active React instance");
        }
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface},
                (proxy, method, args) -> {
                    deliver((String) args[0], args[1]);
                    return null;
                });
    }

    /**
     * A JavaScript function handed to a module; like the real one it may be invoked once.
     */
    public Callback callback(final String name) {
        return new Callback() {
            private boolean invoked;

            @Override
            public void invoke(Object... args) {
                if (invoked) {
                    throw new RuntimeException("Illegal callback invocation from native module: " + name);
                }
                invoked = true;
                deliver(name, args);
            }
        };
    }

    private void deliver(String name, Object... args) {
        Arguments.check(args);
        Object[] entry = new Object[args.length + 1];
        entry[0] = name;
        System.arraycopy(args, 0, entry, 1, args.length);
        synchronized (received) {
            received.add(entry);
            received.notifyAll();
        }
        System.out.println("[JS] " + name + " " + Arrays.toString(args));
    }

    public List<Object[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }
}
