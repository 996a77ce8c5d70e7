/*
 * Sends one queued AVS event as a multipart POST and passes any reply to
 * AndroidSystemHandler.parseMultipart. sendEvent stores the event JSON in a field that getMetadata
 * returns, so SendEvent.prepareRequest uses it as the metadata part before createCall runs the
 * request synchronously. The entity's callback gets success or failure and then complete, and
 * avsManager.checkEventQueue runs afterwards so the next queued event can go out.
 */
package com.zentalia.lpvr.avslib.connection;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.avslib.AndroidSystemHandler;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GenericSendEvent extends SendEvent {
    private String event;
    /**
     * Token of the last PlaybackFinished or PlaybackStopped sent; a matching PlaybackStarted
     * clears it.
     */
    private String lastPlaybackToken;
    /**
     * Counts consecutive resends of a retryable event after a host or timeout error.
     */
    private int retryCount;
    private LPAVSManager avsManager;
    private AndroidSystemHandler androidSystem;

    public GenericSendEvent(LPAVSManager avsManager,AndroidSystemHandler androidSystem) {
        this.avsManager = avsManager;
        this.androidSystem = androidSystem;
    }


    /**
     * Synchronized so one instance sends one event at a time; a missing argument, dependency or
     * event text returns before anything is sent.
     */
    public synchronized void sendEvent(String url, String accessToken, EventQueueEntity eventObject) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(accessToken) || eventObject == null || TextUtils.isEmpty(eventObject.getEvent()) || avsManager == null || androidSystem == null) {
            return;
        }

        //Sometimes there are two PlaybackStopped in queue, only needs one
        this.event = eventObject.getEvent();
        // Example: PlaybackFinished for token A stores A, and a later PlaybackStopped for A is
        // then skipped; PlaybackStarted for A clears the token, so the next stop for A is sent.
        if(eventObject.getEvent().contains("PlaybackStarted")) {
            if (!TextUtils.isEmpty(lastPlaybackToken) && TextUtils.equals(lastPlaybackToken, eventObject.getToken())) {
                lastPlaybackToken = "";
            }
        }else if(eventObject.getEvent().contains("PlaybackFinished")){
            lastPlaybackToken = eventObject.getToken();
        }else if(eventObject.getEvent().contains("PlaybackStopped")){
            if(!TextUtils.isEmpty(lastPlaybackToken) && TextUtils.equals(lastPlaybackToken,eventObject.getToken())){
                avsManager.checkEventQueue();
                // This return is outside the try, so the queue is advanced here instead of by the
                // finally block.
                return;
            }else {
                lastPlaybackToken = eventObject.getToken();
            }
        }


        //Only playback progress events are retried, so other events reset the retry count
        if (!isRetryableEvent()) {
            retryCount = 0;
        }

        Call call = null;
        ResponseBody response = null;
        try {
            //Header and data construction
            prepareRequest(url, accessToken);
            Log.i("AVS_TAG", "LPAVSManager : jsondata :::: event : " + this.event);

            //Send to server
            call = createCall();

            Response r = call.execute();
            response = r.body();
            if (response == null) {
                Log.i("AVS_TAG", "GenericSendEvent" + " : sendevent        error : response body null...");
            } else {
                // Success reports the status code before the body is parsed; a null body reports
                // neither success nor failure, only complete.
                if (r.isSuccessful()) {
                    if (eventObject.getCallback() != null) {
                        eventObject.getCallback().success(r.code());
                    }
                    androidSystem.parseMultipart(response, ResponseParser.getBoundary(r));
                    Log.i("AVS_TAG", "GenericSendEvent" + " : sendevent         success : " + r.code());
                } else {
                    if (eventObject.getCallback() != null) {
                        eventObject.getCallback().failure();
                    }
                    Log.i("AVS_TAG", "GenericSendEvent" + " : sendevent         error : " + r.code() + response.string());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (eventObject.getCallback() != null) {
                eventObject.getCallback().failure();
            }

            if(call != null){
                call.cancel();
            }

            // A socket error restarts the downchannel thread instead of resending the event.
            if(e instanceof SocketException) {
                avsManager.closeDownchannelThread();
                avsManager.openDownchannelThread();
            } else if(e instanceof UnknownHostException || e instanceof SocketTimeoutException){
                //Resend playback progress events, at most 5 times in a row
                if(isRetryableEvent()) {
                    retryCount++;
                    // Example: six timeouts in a row on retryable events resend on counts 1 to 5,
                    // and the sixth reaches 6, resets to 0 and stops; that return still runs
                    // finally.
                    if (retryCount > 5) {
                        retryCount = 0;
                        return;
                    }
                    avsManager.sendEvent(event, eventObject.getToken(), null);
                }
            }

            Log.i("AVS_TAG", "GenericSendEvent : sendEvent         catch exception   " + e.toString());

        } finally {
            // Runs after every outcome of the try: the body is closed, the callback completes and
            // the queue moves on.
            if (response != null) {
                response.close();
            }
            if (eventObject.getCallback() != null) {
                eventObject.getCallback().complete();
            }
            avsManager.checkEventQueue();
            Log.i("GenericSendEvent :", " sendEvent         complete");
        }
    }

    /**
     * Matches the exact JSON name field, so only PlaybackNearlyFinished and PlaybackStarted count
     * as retryable.
     */
    private boolean isRetryableEvent() {
        return event.contains("\"name\":\"PlaybackNearlyFinished\"")||event.contains("\"name\":\"PlaybackStarted\"");
    }

    @NonNull
    @Override
    public String getMetadata() {
        return event;
    }

}
