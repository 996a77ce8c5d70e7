/*
 * Keeps a foreground Android service that holds the Alexa downchannel open, sends periodic pings
 * and reacts to connectivity changes. rebootDownchannel validates the account on an IO thread,
 * opens a GET with no timeouts, sends a SynchronizeState event and hands the multipart body to
 * AndroidSystemHandler; when that ends it waits 2 s and resubmits itself. A pooled heartbeat
 * thread started in onCreate pings only while downchannelEnabled is true; each reconnect clears
 * that flag and a successful sync sets it. A failed ping, the 50-minute timer, a connectivity
 * change or an exception cancels downchannelCall, which ends the current attempt and lets the
 * retry loop open a new one, while the volatile destroyed flag stops both loops.
 */
package com.zentalia.lpvr.avslib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.avslib.utility.ThreadPoolUtil;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ZentaLiaAVSConnectionService extends Service {

    /**
     * Cleared at the start of each reconnect and set only after the SynchronizeState event
     * succeeds; the heartbeat thread reads it without locking, hence volatile.
     */
    private volatile boolean downchannelEnabled;
    /** Set once the service is destroyed: the downchannel is not reopened and the heartbeat ends. */
    private volatile boolean destroyed;
    private final IBinder binder = new ZentaLiaAVSConnectionService.DownchannelBinder();
    private NotificationManager notificationManager;

    private AndroidSystemHandler systemHandler;
    private LPAVSManager avsManager;
    private LPAlexaAccount alexaAccount;
    /**
     * The current downchannel request, replaced on each reconnect; cancelDownchannel and the
     * timeout handler cancel it from other threads.
     */
    private Call downchannelCall;
    private NetBroadcastReceiver netReceiver;
    /**
     * 1 when the active network is connected, 0 otherwise; it stays 0 until the first connectivity
     * broadcast arrives.
     */
    private int networkState;
    /**
     * True until the first connected event, so that event only records the network state and
     * leaves any running call alone.
     */
    private boolean firstConnectivityEvent;
    /**
     * Makes startForeground and stopForeground run once per start and stop; both are used only on
     * API 26 and up.
     */
    private boolean foregroundStarted;

    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0x32){
                if (downchannelCall != null){
                    downchannelCall.cancel();
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        if (this.notificationManager != null) {
            // Removes any notifications this app still shows before the foreground one is posted.
            this.notificationManager.cancelAll();
        }
        this.firstConnectivityEvent = true;

        this.netReceiver = new NetBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.setPriority(Integer.MAX_VALUE);
        // Dynamic receivers are called on the main thread, so onReceive cannot run before onCreate
        // returns and avsManager is set.
        this.registerReceiver(this.netReceiver, filter);

        Log.i("ZentaLiaAVSConnection", "Launched");
        this.avsManager = LPAVSManager.getInstance(ZentaLiaAVSConnectionService.this);
        this.systemHandler = new AndroidSystemHandler(this, this.avsManager, this.avsManager.getPlayer());
        // Uses the account object held by LPAVSManager instead of creating a new one.
        this.alexaAccount = avsManager.getAccount();
        // The heartbeat runs on a pooled thread for the life of the service, checking twice a
        // second while the downchannel is down.
        ThreadPoolUtil.getInstance().getCachedPool().execute(new Runnable() {
            public void run() {
                while(!destroyed) {
                    // While the flag is set, sendHeartbeat is called again as soon as it returns;
                    // the gap between pings comes from the 240 s sleep after a successful ping.
                    if(downchannelEnabled) {
                        ZentaLiaAVSConnectionService.this.sendHeartbeat();
                    } else {
                        SystemClock.sleep(500L);
                    }
                }

            }
        });
        // On API 26 and up this puts the service in the foreground with notification id 412.
        startForegroundService();
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void onDestroy() {
        super.onDestroy();
        // The service leaves the foreground before the call is canceled and the receiver is
        // unregistered; nothing reconnects after this, and no timer is left pending.
        destroyed = true;
        timeoutHandler.removeCallbacksAndMessages(null);
        stopForegroundService();
        this.cancelDownchannel();
        if(this.netReceiver != null) {
            this.unregisterReceiver(this.netReceiver);
        }
    }


    /**
     * Undoes startForegroundService; stopForeground(true) also removes the notification.
     */
    void stopForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (foregroundStarted) {
                foregroundStarted = false;
                stopForeground(true);
            }
        }
    }

    public void startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!foregroundStarted) {
                Notification notification = buildForegroundNotification();
                if (notification != null) {
                    startForeground(412, notification);
                    foregroundStarted = true;
                }
            }
        }
    }

    /**
     * On API 26 and up a notification needs an existing channel, so the channel is created first;
     * older versions ignore the channel id.
     */
    private Notification buildForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.zentalia.lpvr.avslib.MUSIC_CHANNEL_ID");
        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowCancelButton(true)).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOnlyAlertOnce(true);
        return builder.build();
    }

    @RequiresApi(26)
    private void createNotificationChannel() {
        // Created only once; later calls find the channel and do nothing.
        if (this.notificationManager.getNotificationChannel("com.zentalia.lpvr.avslib.MUSIC_CHANNEL_ID") == null) {
            NotificationChannel channel = new NotificationChannel("com.zentalia.lpvr.avslib.MUSIC_CHANNEL_ID", "LPVR_Channel_ID", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Channel ID for LPVR");
            this.notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Validates the account, then holds a GET on the directives URL. After it ends, for any
     * reason, waits 2 s and starts again. The loop stops only when validation fails, the account
     * is not logged in or the service is destroyed.
     */
    void rebootDownchannel() {
        ThreadPoolUtil.getInstance().getIoExecutor().execute(new Runnable() {
            public void run() {
                Log.i("AVS_TAG", "downchannel : rebootDownchannel");
                // Clearing this first stops heartbeats until the new connection's sync succeeds.
                downchannelEnabled = false;
                if (destroyed) {
                    return;
                }
                if(alexaAccount != null) {
                    alexaAccount.validateAccount(new AvsAccountStateCallback() {
                        public void onAccountValid(String token) {
                            ResponseBody body = null;
                            try {
                                // In OkHttp a timeout of zero means none, so the stream can stay
                                // open as long as the server keeps it; the derived client still
                                // shares the base client's connection pool.
                                OkHttpClient client = ClientUtil.getInstance().getClient().newBuilder().connectTimeout(0L, TimeUnit.MILLISECONDS).readTimeout(0L, TimeUnit.MILLISECONDS).writeTimeout(0L, TimeUnit.MILLISECONDS).build();
                                Request request = (new Request.Builder()).url(avsManager.getDirectivesUrl()).get().addHeader("Authorization", "Bearer " + token).build();
                                // Stored before execute so another thread can cancel the blocking
                                // call.
                                downchannelCall = client.newCall(request);
                                Response response = downchannelCall.execute();
                                // Closed in finally whatever the status.
                                body = response.body();
                                // A non-2xx response skips parsing and goes straight to the 2 s
                                // retry.
                                if(response.isSuccessful()) {
                                    Log.i("openDownchannel", "onResponse");
                                    if (avsManager.getPlayer() != null){
                                        // The current media position goes into ContextPool before
                                        // the SynchronizeState event is sent.
                                        ContextPool.getInstance().setPlaybackOffset(avsManager.getPlayer().getMediaCurrentPosition());
                                    }
                                    avsManager.sendEvent(LPAVSEvent.getSynchronizeStateEvent(), "", new AvsSendEventCallback() {
                                        public void success(int code) {
                                            if (timeoutHandler.hasMessages(0x32))
                                                timeoutHandler.removeMessages(0x32);
                                            // 3000 * 1000 ms is 3,000,000 ms, or 50 minutes.
                                            // Because any pending 0x32 is removed first, the
                                            // cancel fires 50 minutes after the latest successful
                                            // sync.
                                            timeoutHandler.sendEmptyMessageDelayed(0x32, 3000 * 1000);
                                            downchannelEnabled = true;
                                        }
                                        // If the sync fails, heartbeats stay off and no timer is
                                        // armed, but the stream is still parsed.
                                        public void failure() {
                                        }
                                        public void complete() {
                                        }
                                    });
                                    body = response.body();
                                    if(body != null) {
                                        // Parsing runs on this thread; the finally block, and so
                                        // the next reconnect, waits until it returns or throws.
                                        systemHandler.parseMultipart(body, ResponseParser.getBoundary(response));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                cancelDownchannel();
                                Log.i("AVS_TAG", "downchannel : exception ::: " + e.toString() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n"));
                            } finally {
                                if(body != null) {
                                    body.close();
                                }

                                // rebootDownchannel submits a new task, so this callback returns
                                // instead of nesting calls. A destroyed service stays down.
                                SystemClock.sleep(2000L);
                                if (!destroyed) {
                                    rebootDownchannel();
                                }
                            }

                        }
                        // Neither of these callbacks resubmits the task, so a new loop needs
                        // another call to rebootDownchannel.
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                            Log.e("AVS_TAG", "ZentaLiaAVSConnection" + e.toString());
                        }
                        public void onAccountNotLogin() {
                            Log.i("AVS_TAG", "ZentaLiaAVSConnection未登录...");
                        }
                    });
                }
            }
        });
    }

    void cancelDownchannel() {
        // The isCanceled check avoids a second cancel. Canceling makes the blocking execute or
        // body read fail, which ends the current attempt in rebootDownchannel.
        if(this.downchannelCall != null && !this.downchannelCall.isCanceled()) {
            this.downchannelCall.cancel();
        }

    }

    /**
     * Runs on the heartbeat thread. Any HTTP response counts as a successful ping, since the
     * status is not checked; only an IOException counts as a failure and forces a reconnect.
     */
    private void sendHeartbeat() {
        if(alexaAccount != null) {
            this.alexaAccount.validateAccount(new AvsAccountStateCallback() {
                public void onAccountValid(String token) {
                    boolean pinged = false;
                    Call call = null;
                    ResponseBody body = null;

                    try {
                        Log.i("AVS_TAG", "ZentaLiaAVSConnectionService : Sending heartbeat");
                        Request request = (new Request.Builder()).url(avsManager.getPingUrl()).get().addHeader("Authorization", "Bearer " + token).build();
                        call = ClientUtil.getInstance().getClient().newCall(request);
                        Response response = call.execute();
                        if(response == null) {
                            return;
                        }
                        body = response.body();
                        Log.i("AVS_TAG", "ZentaLiaAVSConnectionService : Sending heartbeat Success");
                        pinged = true;
                    } catch (IOException e) {
                        Log.i("AVS_TAG", "ZentaLiaAVSConnectionService : Sending heartbeat Failure : " + e.toString());
                    } finally {
                        if(body != null) {
                            body.close();
                        }

                        if(call != null) {
                            call.cancel();
                        }
                    }

                    if(pinged) {
                        // 240000 ms is 4 minutes, the wait before the next ping.
                        SystemClock.sleep(240000L);
                    } else {
                        // A failed ping drops the downchannel so the retry loop rebuilds it.
                        cancelDownchannel();
                    }

                }
                // Validation failures do nothing here; the heartbeat loop calls again right away
                // while downchannelEnabled stays true.
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }

                public void onAccountNotLogin() {
                }
            });
        }
    }

    /**
     * Only 0 and 1 are used; LPAVSManager is told on every update, even when the value has not
     * changed.
     */
    private void setNetworkState(int networkState) {
        this.networkState = networkState;
        this.avsManager.sendDownchannelState();
    }

    int getNetworkState() {
        return this.networkState;
    }

    /**
     * Returned from onBind so bound clients can reach this service instance directly.
     */
    public class DownchannelBinder extends Binder {
        public DownchannelBinder() {
        }

        public ZentaLiaAVSConnectionService getService() {
            return ZentaLiaAVSConnectionService.this;
        }
    }

    public class NetworkState {
        public NetworkState() {
        }
    }

    public class NetBroadcastReceiver extends BroadcastReceiver {
        public NetBroadcastReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) ZentaLiaAVSConnectionService.this.getSystemService(Context.CONNECTIVITY_SERVICE);

                // A missing ConnectivityManager is treated like having no active network.
                NetworkInfo info = connectivityManager != null?connectivityManager.getActiveNetworkInfo():null;
                if(info != null) {
                    // Being disconnected and having no network both set state 0 and show a toast,
                    // without canceling the downchannel.
                    if(!info.isConnected()) {
                        ZentaLiaAVSConnectionService.this.setNetworkState(0);
                        AvsUtil.showAuthToast(ZentaLiaAVSConnectionService.this, "Currently there is no Internet connection, please make sure that you have opened the network");
                    } else {
                        // Reconnect the downchannel on every connectivity change except the initial one
                        if(!ZentaLiaAVSConnectionService.this.firstConnectivityEvent) {
                            ZentaLiaAVSConnectionService.this.cancelDownchannel();
                        }

                        ZentaLiaAVSConnectionService.this.firstConnectivityEvent = false;
                        ZentaLiaAVSConnectionService.this.setNetworkState(1);
                    }
                } else {
                    ZentaLiaAVSConnectionService.this.setNetworkState(0);
                    AvsUtil.showAuthToast(ZentaLiaAVSConnectionService.this, "Currently there is no Internet connection, please make sure that you have opened the network");
                }
            }

        }
    }
}
