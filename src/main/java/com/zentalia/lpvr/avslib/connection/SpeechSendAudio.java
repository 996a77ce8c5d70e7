/*
 * Streams one speech recording to AVS and parses the multipart reply through AndroidSystemHandler.
 * sendAudio stores the audio and profile, then builds the request through SendEvent, using the
 * recognizer metadata from getMetadata and the audio part from SpeechSendEvent. It runs the call
 * synchronously. cancel may run on another thread while the call blocks, which is why call and
 * sending are volatile. After every outcome the player is told the request ended, and a cancelled
 * request can restart recognition.
 */
package com.zentalia.lpvr.avslib.connection;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.avslib.AndroidSystemHandler;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.requestbody.DataRequestBody;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;

import java.net.SocketException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SpeechSendAudio extends SpeechSendEvent {
    private String profile;
    private DataRequestBody audioBody;
    private LPAVSManager avsManager;
    private AndroidSystemHandler systemHandler;
    private Initiator initiator;

    /**
     * Set for each request and read by cancel from another thread.
     */
    private volatile Call call;
    private volatile boolean sending = false;
    /**
     * Set by cancel when it aborts an active call, and reset in the finally block of sendAudio.
     */
    private boolean completed = false;

    /**
     * Set when the exception text shows a cancellation; finally then calls startRecognize unless
     * skipRecognize is set.
     */
    private boolean shouldRestartRecognize = false;
    /**
     * Set by each cancel call and kept until the next one, so cancel(true) suppresses that
     * restart.
     */
    private boolean skipRecognize = false;

    public SpeechSendAudio(LPAVSManager avsManager, AndroidSystemHandler systemHandler) {
        this.avsManager = avsManager;
        this.systemHandler = systemHandler;
    }

    /**
     * Synchronized, so only one audio request runs at a time. audioBody and profile are set
     * before prepareRequest because getMetadata and getAudioBody read them.
     */
    public synchronized void sendAudio(String url, String accessToken, @NonNull DataRequestBody data, String profile) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(accessToken) || avsManager == null || systemHandler == null) {
            return;
        }
        audioBody = data;
        this.profile = profile;

        ResponseBody response = null;
        // Cleared per request so a restart flag from an earlier cancellation does not carry over.
        shouldRestartRecognize = false;
        try {
            Log.i("AVS_TAG", "SpeechSendAudio : audioRequest         start");
            if (avsManager.getAVSDebugListener() != null) {
                avsManager.getAVSDebugListener().start();
            }
            //构建请求头
            prepareRequest(url, accessToken);

            avsManager.getPlayer().startAudioRequest();

            call = createCall();

            //mark the request as in flight
            sending = true;
            Response r = call.execute();
            response = r.body();
            if (response == null) {
                Log.i("AVS_TAG", "SpeechSendAudio : audioRequest         error : response body null...");
            } else {
                if (r.isSuccessful()) {
                    Log.i("AVS_TAG", "SpeechSendAudio : audioRequest         success : " + r.code());

                    //parse返回的数据
                    systemHandler.parseMultipart(response, ResponseParser.getBoundary(r));

                } else {
                    Log.i("AVS_TAG", "SpeechSendAudio : audioRequest         error : " + r.code() + response.string());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("AVS_TAG", "SpeechSendAudio : audioRequest         catch exception   " + e.toString());

            Log.i("audioRequest","未关闭的连接" + ClientUtil.getInstance().getClient().connectionPool().connectionCount());
            Log.i("audioRequest","空闲的连接" + ClientUtil.getInstance().getClient().connectionPool().idleConnectionCount());

            // An unknown host stops device recording and plays the lost-connection prompt.
            if(e instanceof UnknownHostException){
                avsManager.sendStopDeviceRecordData();
                avsManager.playLostConnect();
            }

            // Cases are chosen by exact exception text: a stream reset with CANCEL only restarts
            // recognition. An IOException reading "Canceled" also restarts the downchannel thread,
            // and any SocketException restarts that thread without restarting recognition.
            if (!TextUtils.isEmpty(e.toString())) {
                if (e.toString().equals("okhttp3.internal.http2.StreamResetException: stream was reset: CANCEL")) {
                    shouldRestartRecognize = true;
                } else if (e instanceof SocketException || e.toString().equals("java.io.IOException: Canceled"))  {
                    if (e.toString().equals("java.io.IOException: Canceled")) {
                        shouldRestartRecognize = true;
                    }

                    avsManager.closeDownchannelThread();
                    avsManager.openDownchannelThread();
                }
            }


        } finally {
            if (response != null) {
                response.close();
            }
            // The initiator applies to one request, so the next request's metadata is built
            // without it unless setInitiator is called again.
            initiator = null;
            setCompleted(false);
            if (avsManager.getAVSDebugListener() != null) {
                avsManager.getAVSDebugListener().complete();
            }
            Log.i("AVS_TAG", "SpeechSendAudio : audioRequest          complete");

            avsManager.getPlayer().sendAudioComplete();

            //本次request 结束 标记一下 状态
            sending = false;

            if (shouldRestartRecognize && !skipRecognize) {
                avsManager.startRecognize();
            }
        }
    }

    /**
     * Not synchronized, so it can abort the call while sendAudio is blocked in execute; the
     * cancellation then reaches the catch block there as an exception.
     */
    public void cancel(boolean skipRecognize) {
        this.skipRecognize = skipRecognize;
        if (call != null && isCallActive()) {
            // 取消网络连接
            call.cancel();
            setCompleted(true);
        }
    }

    public void setInitiator(Initiator initiator) {
        this.initiator = initiator;
    }

    private boolean isCallActive() {
        return call != null && !call.isCanceled() && sending;
    }
    public boolean isCallSending(){
        return sending;
    }

    public boolean isCompleted() {
        return completed;
    }

    private void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @NonNull
    @Override
    protected String getMetadata() {
        // Runs inside prepareRequest, so the playback offset stored in ContextPool is the player's
        // position when the request is built.
        if (avsManager.getPlayer() != null) {
            ContextPool.getInstance().setPlaybackOffset(avsManager.getPlayer().getMediaCurrentPosition());
        }

        Log.i("AVS_TAG", "SpeechSendEvent : jsondata : " + LPAVSEvent.getSpeechRecognizerEvent(profile, this.initiator));
        return LPAVSEvent.getSpeechRecognizerEvent(profile, this.initiator);
    }

    @NonNull
    @Override
    protected RequestBody getAudioBody() {
        return audioBody;
    }

}
