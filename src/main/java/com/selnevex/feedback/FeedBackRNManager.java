/*
 * Sends user or automatic feedback as a helpdesk ticket and uploads device logs alongside it, then
 * waits for both to finish. Each send builds a LogInfoItem and a ticket JSON, starts a 50-second
 * countdown and a one-second polling timer, and launches the log upload and the ticket post. The
 * network callbacks set volatile flags and store the upload's returned body, and the polling timer
 * reads them. When both flags are set, or after 45 seconds, the poller posts a result to a
 * main-looper handler. That handler cancels the countdown, may navigate back through the debug
 * session, and clears the shared state for the next send.
 */
package com.selnevex.feedback;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.selnevex.MainApplication;
import com.selnevex.http.HttpResponse;
import com.selnevex.http.ResponseCallback;
import com.selnevex.bean.LogInfoItem;
import com.selnevex.net.DebugSession;
import com.selnevex.net.LogUploader;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * React Native module registered under the name returned by getName; JS calls SendFeedback, and
 * native code calls the three-string sendFeedback.
 */
public class FeedBackRNManager extends ReactContextBaseJavaModule {
    private final ReactApplicationContext mReactContext;
    /**
     * Polling timer for the current send; each send cancels and replaces it, so only the latest
     * send's poller keeps running.
     */
    private Timer countTimer;
    /**
     * Last constructed module; getInstance returns null until the React module has been created.
     */
    private static FeedBackRNManager mInstance;

    /**
     * Item for the log upload; each send overwrites it before uploadlog reads it on its worker
     * thread.
     */
    private LogInfoItem mItem;

    /**
     * Overall 50-second guard; its onFinish posts -1 unless an earlier result message cancelled
     * it.
     */
    private ActionTimer timeCount;
    // Set on the network threads and read by the polling timer's thread.
    private volatile boolean feedbackSuccess = false;
    private volatile boolean sendLogSuccess = false;
    private volatile String confirmId = "";
    /**
     * Set to true when a result message triggers the go-back step.
     */
    private boolean bAutoBack = false;

    public FeedBackRNManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // Static handle for getInstance; a newer module instance replaces it.
        mInstance = this;

        // Queues an automatic feedback at module creation, which runs later on the main looper
        // through resultHandler.
        sendFeedback("打开APP","q@qq.com", "app开启...");
    }

    public static FeedBackRNManager getInstance() {
        return mInstance;
    }

    @Override
    public String getName() {
        return "FeedBackRNManager";
    }

    @ReactMethod
    public void SendFeedback(ReadableMap settings, Callback callback) {
        // Reads the JS keys subject, email and comment, with comment filling desc.
        String subject = settings.getString("subject");
        String email = settings.getString("email");
        String desc = settings.getString("comment");

        System.out.println(subject + "   " + email + "   " + desc);


        // App name is the package suffix with every space removed, so "Foo Bar" becomes "FooBar".
        String appName = MainApplication.instance.getPackageSuffix().replaceAll(" ","");
        // mItem must be set before sendFeedback runs, because uploadlog reads it from its own
        // thread.
        mItem = new LogInfoItem();
        mItem.appName = appName;
        mItem.subject = subject;
        mItem.email = email;
        mItem.desc = desc;

        String subData = getSubmitData(subject, email, desc);
        // The JS callback is invoked only from the log upload result: (null, confirmId) on success
        // or (message, "") on failure.
        sendFeedback(subData, callback);

    }

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (timeCount != null) {
                timeCount.cancel();
            }
            switch (msg.what) {
                // -1 comes from the countdown finishing, or from the 45-second poll timeout
                // without a ticket success; it only resets state.
                case -1:
                    break;
                case 1:
                    // Going back needs a non-empty upload body; if the ticket succeeded but the
                    // upload is still pending, the 45-second timeout still sends 1, and this check
                    // skips navigation.
                    if (!TextUtils.isEmpty(confirmId)) {
                        bAutoBack = true;

                        DebugSession.getInstance().goBack();

                    }
                    break;

                // -2, sent when the ticket post fails, lands here and only resets state.
                default:
                    break;
            }
            feedbackSuccess = false;
            sendLogSuccess = false;
            confirmId = "";
        }
    };


    /**
     * The automatic feedback of the module start and the BLE connect timeout: the same ticket and
     * log upload as SendFeedback, with no JS callback. Its callers run off the main looper, which
     * the action countdown needs, so the flow is posted there.
     */
    public void sendFeedback(final String subject, final String email, final String desc) {
        resultHandler.post(new Runnable() {
            @Override
            public void run() {
                mItem = new LogInfoItem();
                mItem.appName = MainApplication.instance.getPackageSuffix().replaceAll(" ", "");
                mItem.subject = subject;
                mItem.email = email;
                mItem.desc = desc;
                sendFeedback(getSubmitData(subject, email, desc), null);
            }
        });
    }


    /**
     * Builds {"ticket":{"subject":...,"comment":{"body":desc},"requester":{"locale_id":1,
     * "email":email}}}. On JSONException it returns
     * whatever was built before the failure.
     */
    private String getSubmitData(String subject, String email, String desc) {
        JSONObject result = new JSONObject();
        JSONObject ticket = new JSONObject();
        try {
            JSONObject comment = new JSONObject();
            comment.put("body", desc);
            JSONObject requester = new JSONObject();
            requester.put("locale_id", 1);
            requester.put("email", email);
            ticket.put("subject", subject);
            ticket.put("comment", comment);
            ticket.put("requester", requester);
            result.put("ticket", ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    private void sendFeedback(String submitData, final Callback callback) {
        Log.i("RN_APP_TAG","FEEDBACK CONTENT: " + submitData);
        // Cancels the previous send's countdown so that only one 50-second guard is live.
        if (timeCount != null) {
            timeCount.cancel();
        }
        timeCount = new ActionTimer(50000, 1000);
        timeCount.start();

        // The upload starts on its own thread before the ticket post, using the mItem the caller
        // just set.
        uploadlog(callback);

        TicketSubmitter.submitTicket(submitData, new ResponseCallback() {

            @Override
            public void onSuccess(Object obj) {

                // A null response is handled as a ticket failure.
                if (obj == null) {
                    onFailure(null);
                } else {
                    feedbackSuccess = true;

                }
            }

            @Override
            public void onFailure(Exception e) {

                // The failure message is posted only while a poll timer exists; cancelling that
                // timer first stops any later 1 or -1 from it.
                if (countTimer != null) {
                    countTimer.cancel();

                    if (resultHandler != null) {
                        resultHandler.sendEmptyMessage(-2);
                    }
                }
            }
        });

        if(countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }

        // The poller starts 3 s after scheduling and then checks each second, at 3, 4, … 46 s; the
        // first tick past 45 s elapsed ends it.
        final long startTime = System.currentTimeMillis();
        countTimer = new Timer();
        countTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // On timeout, 1 is posted if only the ticket succeeded, so the handler can still
                // try to go back; otherwise -1 is posted.
                if(System.currentTimeMillis() - startTime > 45000) {
                    Log.i("RN_APP_TAG","SendDebugLog send timeout!");
                    countTimer.cancel();

                    if (feedbackSuccess) {
                        resultHandler.sendEmptyMessage(1);
                    } else {
                        resultHandler.sendEmptyMessage(-1);
                    }
                }

                // Both flags set is the normal completion path, reached as soon as the ticket and
                // the upload have both succeeded.
                if (feedbackSuccess && sendLogSuccess) {
                    Log.i("RN_APP_TAG","SendDebugLog send success!");
                    countTimer.cancel();
                    resultHandler.sendEmptyMessage(1);
                }
            }
        }, 3000, 1000);
    }


    private void uploadlog(final Callback callback) {
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no mItem, nothing is uploaded and the callback is never invoked.
                    if(mItem != null) {

                        LogUploader.uploadLogs(mItem, new ResponseCallback() {
                            @Override
                            public void onSuccess(Object resp) {
                                super.onSuccess(resp);
                                // A null response is turned into a failure with the message
                                // "error".
                                if (resp == null) {
                                    onFailure(new Exception("error"));
                                }
                                else if (resp instanceof HttpResponse) {
                                    HttpResponse response = (HttpResponse) resp;

                                    // The response body becomes confirmId, which gates the go-back
                                    // step in resultHandler.
                                    confirmId  = response.body;
                                    // The flag is written after confirmId, so a poller that sees
                                    // the volatile flag also sees the body.
                                    sendLogSuccess = true;
                                    if (callback != null) {
                                        callback.invoke(null, confirmId);
                                    }
                                    Log.i("RN_APP_TAG","uploadLogs onSuccess: " + response.body);
                                }

                            }

                            @Override
                            public void onFailure(Exception ex) {
                                super.onFailure(ex);
                                // Falls back to "error" when no exception is given; sendLogSuccess
                                // stays false, so the poller can finish only by its timeout.
                                String message = "error";
                                if (callback != null) {
                                    if (ex != null) {
                                        message = ex.getMessage();
                                    }
                                    callback.invoke(message, "");
                                }
                                Log.i("RN_APP_TAG","uploadLogs onFailure: " + message);
                            }
                        });
                    }
                } catch (IOException e) {
                    if (callback != null) {
                        callback.invoke(e.getMessage(), "");
                    }
                    e.printStackTrace();
                }
            }
        });
        uploadThread.start();
    }

    /**
     * Countdown created on the main looper; only onFinish matters, and ticks are ignored.
     */
    class ActionTimer extends CountDownTimer {
        public ActionTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Log.i("RN_APP_TAG","SendDebugLog action timeout!");
            // Fires 50 s after start unless a result message cancelled it first; the 45-second
            // poll timeout normally arrives before it.
            resultHandler.sendEmptyMessage(-1);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

}
