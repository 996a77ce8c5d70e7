/*
 * Shares two lazily built OkHttpClient instances through one holder-class singleton, which is
 * created when getInstance is first called. getClient returns a client with OkHttp defaults, which
 * SendEvent uses for its calls. getLongTimeoutClient returns an HTTP/1.1-only client with
 * 60-second timeouts that keeps at most 5 idle connections for 5 seconds. Both getters are
 * synchronized, so concurrent first calls build only one client each.
 */
package com.zentalia.lpvr.avslib.connection;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class ClientUtil {
    private OkHttpClient client,longTimeoutClient;

    private ClientUtil() {}

    private static class SingletonHolder {
        private static final ClientUtil instance = new ClientUtil();
    }

    public static final ClientUtil getInstance() {
        return SingletonHolder.instance;
    }

    public synchronized OkHttpClient getClient() {
        if(client == null){
            client = new OkHttpClient();
        }
        return client;
    }

    public synchronized OkHttpClient getLongTimeoutClient() {
        if(longTimeoutClient == null){
            longTimeoutClient =  new OkHttpClient.Builder()
                    .protocols(Arrays.asList(Protocol.HTTP_1_1))
                    .connectTimeout(60,TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(5,5, TimeUnit.SECONDS))
                    .build();
        }
        return longTimeoutClient;
    }
}
