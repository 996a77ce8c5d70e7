package com.zentalia.lpvr.avslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zentalia.lpvr.avslib.utility.ThreadPoolUtil;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.errors.AvsResponseException;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.mp3decode.MP3Decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * Plays Alexa's speech, audio streams and alerts. It is built inside LPAVSManager's constructor,
 * so it keeps the manager it is given and never calls LPAVSManager.getInstance. Player states are
 * 0 idle, 1 playing, 2 stopped, 3 paused, 4 buffer underrun, 5 finished. Speech is played one
 * Speak at a time, in order, once the device is ready; playback and alerts are not played yet.
 */
public class LPAVSPlayer {
    /**
     * Alexa's speech comes as 24 kHz mono MP3.
     */
    private static final int SPEECH_RATE = 24000;
    private Context context;
    private LPAVSManager manager;
    private AudioManager audioManager;
    /**
     * Message 567 is the ExpectSpeech timeout, posted when the microphone reopens; a new Recognize
     * removes it, so when it fires no speech came.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 567) {
                manager.sendExpectSpeechTimeoutEvent(null);
            }
        }
    };
    private int state;
    private MP3Decoder decoder;
    private LinkedList<AvsSpeakItem> speakQueue = new LinkedList<>();
    private volatile AvsSpeakItem currentSpeak;
    private AudioTrack speechTrack;
    private AvsExpectSpeechItem expectSpeech;
    private boolean requesting;

    public LPAVSPlayer(Context context, LPAVSManager manager) {
        this.context = context.getApplicationContext();
        this.manager = manager;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void enqueueSpeak(AvsSpeakItem item) {
        speakQueue.add(item);
        playNextSpeak();
    }

    /**
     * Starts the next queued Speak unless one is playing or the device is not ready yet.
     */
    public synchronized void playNextSpeak() {
        if (currentSpeak != null || speakQueue.isEmpty() || !manager.isReady()) {
            return;
        }
        final AvsSpeakItem item = speakQueue.poll();
        currentSpeak = item;
        ContextPool.getInstance().setSpeechState(item.getToken(), 0, "PLAYING");
        manager.sendEvent(LPAVSEvent.getSpeechStartedEvent(item.getToken()), item.getToken(), null);
        manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_SPEAKING);
        manager.sendPlayerState();
        if (manager.getAVSDebugListener() != null) {
            manager.getAVSDebugListener().playBegin();
        }
        ThreadPoolUtil.getInstance().getPlaybackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                playSpeech(item);
            }
        });
    }

    /**
     * Runs on the playback executor: decodes the MP3 and writes its PCM to an AudioTrack on the
     * call stream in HFP modes, else on the music stream, until it is played or muted.
     */
    private void playSpeech(AvsSpeakItem item) {
        int protocol = manager.getProtocolType();
        int stream = protocol == LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP
                || protocol == LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        AudioTrack track = new AudioTrack(stream, SPEECH_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(SPEECH_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        synchronized (this) {
            speechTrack = track;
        }
        track.play();
        if (decoder == null) {
            decoder = new MP3Decoder();
            decoder.initDecoder();
        }
        decoder.reset();
        decoder.writeBuffer(item.getAudio());
        short[] pcm = new short[1152];
        int frames = 0;
        for (int n; item == currentSpeak && (n = decoder.decodeShorts(pcm)) > 0; frames += n) {
            AVSDebugListener debug = manager.getAVSDebugListener();
            if (debug != null) {
                debug.decodeData(n * 2);
            }
            ByteBuffer bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(pcm, 0, n);
            track.write(bytes.array(), 0, n * 2);
        }
        while (item == currentSpeak && track.getPlaybackHeadPosition() < frames) {
            SystemClock.sleep(20);
        }
        synchronized (this) {
            speechTrack = null;
        }
        track.stop();
        track.release();
        speechFinished(item, frames * 1000L / SPEECH_RATE);
    }

    /**
     * A muted Speak was already closed by muteSpeak and sends no SpeechFinished.
     */
    private synchronized void speechFinished(AvsSpeakItem item, long offset) {
        if (item != currentSpeak) {
            return;
        }
        currentSpeak = null;
        ContextPool.getInstance().setSpeechState(item.getToken(), offset, "FINISHED");
        manager.sendEvent(LPAVSEvent.getSpeechFinishedEvent(item.getToken()), item.getToken(), null);
        manager.sendPlayerState();
        if (manager.getAVSDebugListener() != null) {
            manager.getAVSDebugListener().playbackStoped();
        }
        playNextSpeak();
        settle();
    }

    /**
     * Once no request is open and no speech is queued or playing, the speech state goes back to
     * idle and a pending ExpectSpeech reopens the microphone with its timeout.
     */
    private void settle() {
        if (requesting || currentSpeak != null || !speakQueue.isEmpty()) {
            return;
        }
        if (manager.getSpeechState() != LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE) {
            manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
        }
        if (expectSpeech != null) {
            final long timeout = expectSpeech.getTimeoutInMiliseconds();
            expectSpeech = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.startWakeWordRecognize(false);
                    handler.sendEmptyMessageDelayed(567, timeout);
                }
            });
        }
    }

    public void showNextIndicator() {
    }

    /**
     * Barge-in: stops the speech at once and drops what is queued, a pending ExpectSpeech too.
     */
    public synchronized void muteSpeak() {
        speakQueue.clear();
        expectSpeech = null;
        if (currentSpeak != null) {
            ContextPool.getInstance().setSpeechState(currentSpeak.getToken(), 0, "FINISHED");
            currentSpeak = null;
            if (speechTrack != null) {
                speechTrack.pause();
                speechTrack.flush();
            }
            manager.sendPlayerState();
            if (manager.getAVSDebugListener() != null) {
                manager.getAVSDebugListener().playbackStoped();
            }
        }
    }

    /**
     * Removes a pending message from the player's handler; 567 is the ExpectSpeech timeout.
     */
    public void cancelMessage(int what) {
        handler.removeMessages(what);
    }

    /**
     * May receive null for a directive the parser does not know. StopCapture and the Speaker
     * items were already applied by AndroidSystemHandler.
     */
    public void handleItem(AvsItem item) {
        if (item instanceof AvsExpectSpeechItem) {
            synchronized (this) {
                expectSpeech = (AvsExpectSpeechItem) item;
                settle();
            }
        } else if (item instanceof AvsResponseException) {
            Log.e("AVS_TAG", "LPAVSPlayer : System.Exception " + ((AvsResponseException) item).getDirective().getPayload().getDescription());
        }
    }

    public boolean isAlertActive() {
        return false;
    }

    public void stopAlert() {
    }

    public int getAlertState() {
        return 0;
    }

    /**
     * 1 while Alexa speaks, else 0; the device gets it as one byte.
     */
    public int getSpeechState() {
        return currentSpeak != null ? 1 : 0;
    }

    public long getMediaCurrentPosition() {
        return 0;
    }

    public boolean isPlaying() {
        return state == 1;
    }

    public void play() {
    }

    public void pause() {
    }

    public void next() {
    }

    public void previous() {
    }

    public void resetAll() {
    }

    public void reset() {
    }

    public void setAuthorized(boolean authorized) {
    }

    public void setEnabled(boolean enabled) {
    }

    /**
     * A Recognize starts: the speech stops, and the speech state waits for the request's end.
     */
    public synchronized void startAudioRequest() {
        muteSpeak();
        requesting = true;
    }

    public synchronized void sendAudioComplete() {
        requesting = false;
        settle();
    }

    public void setCurrentVolume(int volume) {
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    /**
     * The music stream's volume step; int, as the React Native bridge takes no long.
     */
    public int getVolume() {
        return audioManager == null ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getState() {
        return state;
    }

    public int getDuration() {
        return 0;
    }

    public int getCurrentTime() {
        return 0;
    }
}
