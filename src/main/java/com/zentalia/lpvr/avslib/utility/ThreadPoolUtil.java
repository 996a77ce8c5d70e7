/*
 * Holds one process-wide, lazily created set of executors: a cached pool plus nine single-thread
 * executors, one per task category. Tasks sent to the same single-thread executor run one at a
 * time in submission order, and different categories run in parallel. Each getter creates its
 * executor on first call and returns that same executor afterwards. The getters synchronize on the
 * instance, so concurrent first calls still create only one executor.
 */
package com.zentalia.lpvr.avslib.utility;

import android.annotation.SuppressLint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {

    @SuppressLint("StaticFieldLeak")
    private static volatile ThreadPoolUtil instance;

    //cached
    private ExecutorService cachedPool;

    //need serial task
    private ExecutorService ioExecutor;
    private ExecutorService netExecutor;
    private ExecutorService dataExecutor;
    private ExecutorService callbackExecutor;
    private ExecutorService eventExecutor;
    private ExecutorService uploadExecutor;
    private ExecutorService decodeExecutor;
    private ExecutorService playbackExecutor;
    private ExecutorService recordExecutor;
    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private ThreadPoolUtil() {
    }

    public static ThreadPoolUtil getInstance() {
        // The outer check skips locking once the instance exists, and the inner check stops two
        // threads that both passed it from each creating one.
        if (null == instance) {
            synchronized (ThreadPoolUtil.class) {
                if (null == instance) {
                    instance = new ThreadPoolUtil();
                }
            }
        }
        return instance;
    }


    /**
     * Creates threads on demand and reuses idle ones; tasks here have no ordering.
     */
    public synchronized ExecutorService getCachedPool() {
        if (null == cachedPool) {
            cachedPool = Executors.newCachedThreadPool();
        }
        return cachedPool;
    }

    /**
     * A single worker thread means tasks submitted here run serially.
     */
    public synchronized ExecutorService getIoExecutor() {
        if (null == ioExecutor) {
            ioExecutor = Executors.newSingleThreadExecutor();
        }
        return ioExecutor;
    }

    public synchronized ExecutorService getNetExecutor() {
        if (null == netExecutor) {
            netExecutor = Executors.newSingleThreadExecutor();
        }
        return netExecutor;
    }

    public synchronized ExecutorService getDataExecutor() {
        if (null == dataExecutor) {
            dataExecutor = Executors.newSingleThreadExecutor();
        }
        return dataExecutor;
    }

    public synchronized ExecutorService getPlaybackExecutor() {
        if (null == playbackExecutor) {
            playbackExecutor = Executors.newSingleThreadExecutor();
        }
        return playbackExecutor;
    }

    public synchronized ExecutorService getRecordExecutor() {
        if (null == recordExecutor) {
            recordExecutor = Executors.newSingleThreadExecutor();
        }
        return recordExecutor;
    }

    public synchronized ExecutorService getCallbackExecutor() {
        if (null == callbackExecutor) {
            callbackExecutor = Executors.newSingleThreadExecutor();
        }
        return callbackExecutor;
    }

    public synchronized ExecutorService getEventExecutor() {
        if (null == eventExecutor) {
            eventExecutor = Executors.newSingleThreadExecutor();
        }
        return eventExecutor;
    }

    public synchronized ExecutorService getUploadExecutor() {
        if (null == uploadExecutor) {
            uploadExecutor = Executors.newSingleThreadExecutor();
        }
        return uploadExecutor;
    }

    public synchronized ExecutorService getDecodeExecutor() {
        if (null == decodeExecutor) {
            decodeExecutor = Executors.newSingleThreadExecutor();
        }
        return decodeExecutor;
    }
}
