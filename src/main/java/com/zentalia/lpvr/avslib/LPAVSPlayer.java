package com.zentalia.lpvr.avslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zentalia.lpvr.avslib.utility.ThreadPoolUtil;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsDeleteAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayRemoteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.errors.AvsResponseException;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsClearIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsSetIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsReplaceAllItem;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsReplaceEnqueuedItem;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsStopItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.mp3decode.MP3Decoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays Alexa's speech, audio streams and alerts. It is built inside LPAVSManager's constructor,
 * so it keeps the manager it is given and never calls LPAVSManager.getInstance. Speech is played
 * one Speak at a time, in order, once the device is ready. Audio streams (AudioPlayer.Play) play
 * one after another from a queue in a MediaPlayer; every change of the player's state is
 * broadcast. Alerts sound at their scheduled time until they are stopped or deleted.
 */
public class LPAVSPlayer {
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSPlayerStateChangeNotify";
    public static final String PLAYER_STATE = "com.zentalia.lpvr.avslib.PLAYER_STATE";
    /**
     * The AudioPlayer context's playerActivity of each player state.
     */
    private static final String[] ACTIVITIES = {"IDLE", "PLAYING", "STOPPED", "PAUSED", "BUFFER_UNDERRUN", "FINISHED"};
    /**
     * Alexa's speech comes as 24 kHz mono MP3.
     */
    private static final int SPEECH_RATE = 24000;

    public class LpPlayerState {
        public static final int LP_PLAYER_STATE_IDLE = 0;
        public static final int LP_PLAYER_STATE_PLAYING = 1;
        public static final int LP_PLAYER_STATE_STOPPED = 2;
        public static final int LP_PLAYER_STATE_PAUSED = 3;
        public static final int LP_PLAYER_STATE_FINISHED = 5;
    }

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
    private MediaPlayer mediaPlayer;
    private LinkedList<AvsPlayItem> playQueue = new LinkedList<>();
    /**
     * The stream in the player, kept after it finished or stopped until the next one starts.
     */
    private AvsPlayItem playing;
    /**
     * Index of the URL playing among a remote item's URLs (a playlist's entries).
     */
    private int source;
    /**
     * The current stream is loading, playing or paused.
     */
    private boolean active;
    private boolean prepared;
    private List<AvsSetAlertItem> alerts = new ArrayList<>();
    private List<AvsSetAlertItem> activeAlerts = new ArrayList<>();
    private Map<String, Runnable> alertTasks = new HashMap<>();
    private AvsSetIndicator indicator;
    private Runnable delayReport = new Runnable() {
        @Override
        public void run() {
            synchronized (LPAVSPlayer.this) {
                sendPlaybackEvent("ProgressReportDelayElapsed");
            }
        }
    };
    private Runnable intervalReport = new Runnable() {
        @Override
        public void run() {
            synchronized (LPAVSPlayer.this) {
                sendPlaybackEvent("ProgressReportIntervalElapsed");
                handler.postDelayed(this, playing.getProgressReportIntervalInMilliseconds());
            }
        }
    };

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
        // the Speak is whole: libmad decodes its last frame only with MAD_BUFFER_GUARD (8) bytes after it
        decoder.writeBuffer(new byte[8]);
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

    /**
     * Gives the cue of an indicator that asks for one, once the device is ready: at SetIndicator,
     * and again each time a device connects until it is cleared. The cue is the notification
     * sound, which the manager plays for reminders.
     */
    public synchronized void showNextIndicator() {
        if (indicator != null && indicator.isPlayAudioIndicator() && manager.isReady()) {
            manager.playAlertSound("REMINDER");
        }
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
    public synchronized void handleItem(AvsItem item) {
        if (item instanceof AvsExpectSpeechItem) {
            expectSpeech = (AvsExpectSpeechItem) item;
            settle();
        } else if (item instanceof AvsResponseException) {
            Log.e("AVS_TAG", "LPAVSPlayer : System.Exception " + ((AvsResponseException) item).getDirective().getPayload().getDescription());
        } else if (item instanceof AvsPlayItem) {
            enqueue((AvsPlayItem) item);
        } else if (item instanceof AvsStopItem) {
            stopPlaying();
        } else if (item instanceof AvsReplaceAllItem || item instanceof AvsReplaceEnqueuedItem) {
            playQueue.clear();
            if (item instanceof AvsReplaceAllItem) {
                stopPlaying();
            }
            manager.sendEvent(LPAVSEvent.getPlaybackQueueClearedEvent(), "", null);
        } else if (item instanceof AvsSetAlertItem) {
            setAlert((AvsSetAlertItem) item);
        } else if (item instanceof AvsDeleteAlertItem) {
            deleteAlert(item.getToken());
        } else if (item instanceof AvsSetIndicator) {
            indicator = (AvsSetIndicator) item;
            ContextPool.getInstance().setIndicatorState(true, indicator.isPersistVisualIndicator());
            showNextIndicator();
        } else if (item instanceof AvsClearIndicator) {
            indicator = null;
            ContextPool.getInstance().setIndicatorState(false, false);
        }
    }

    /**
     * REPLACE_ALL stops the stream playing and drops the queue, REPLACE_ENQUEUED drops the queue,
     * ENQUEUE only adds; the item starts at once unless a stream is active.
     */
    private void enqueue(AvsPlayItem item) {
        if ("REPLACE_ALL".equals(item.getPlayBehavior())) {
            playQueue.clear();
            if (active) {
                stopPlaying();
            }
        } else if ("REPLACE_ENQUEUED".equals(item.getPlayBehavior())) {
            playQueue.clear();
        }
        playQueue.add(item);
        if (!active) {
            playing = playQueue.poll();
            source = 0;
            open();
        }
    }

    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    started();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    completed();
                }
            });
        }
        return mediaPlayer;
    }

    /**
     * Loads the current item: a URL of a remote item, or the audio of a cid: item written to the
     * cache folder. A source that can't be opened is skipped.
     */
    private void open() {
        MediaPlayer player = getMediaPlayer();
        player.reset();
        prepared = false;
        active = true;
        try {
            if (playing instanceof AvsPlayAudioItem) {
                File file = new File(context.getCacheDir(), "audio_item");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(((AvsPlayAudioItem) playing).getAudio());
                }
                player.setDataSource(file.getPath());
            } else {
                player.setDataSource(((AvsPlayRemoteItem) playing).getUrl().get(source));
            }
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("AVS_TAG", "LPAVSPlayer : can't play " + playing.getToken() + " : " + e);
            completed();
        }
    }

    /**
     * The first source of an item starts at its offset and sends PlaybackStarted, then
     * PlaybackNearlyFinished, as the player holds the whole stream and is ready for the next.
     */
    private synchronized void started() {
        if (!active) {
            return;
        }
        prepared = true;
        if (source == 0 && playing.getStartOffset() > 0) {
            mediaPlayer.seekTo((int) playing.getStartOffset());
        }
        mediaPlayer.start();
        if (source == 0) {
            setState(LpPlayerState.LP_PLAYER_STATE_PLAYING);
            sendPlaybackEvent("PlaybackStarted");
            sendPlaybackEvent("PlaybackNearlyFinished");
        }
        scheduleReports();
    }

    /**
     * A remote item goes on with its next URL; at the end of its last one the item is finished
     * and the queue's next starts.
     */
    private synchronized void completed() {
        if (playing instanceof AvsPlayRemoteItem && source + 1 < ((AvsPlayRemoteItem) playing).getUrl().size()) {
            source++;
            open();
            return;
        }
        cancelReports();
        active = false;
        sendPlaybackEvent("PlaybackFinished");
        setState(LpPlayerState.LP_PLAYER_STATE_FINISHED);
        if (manager.getAVSDebugListener() != null) {
            manager.getAVSDebugListener().playbackStoped();
        }
        if (!playQueue.isEmpty()) {
            playing = playQueue.poll();
            source = 0;
            open();
        }
    }

    /**
     * Stops the current stream. It sends PlaybackStopped even for a stream that has finished;
     * the event queue drops a PlaybackStopped that follows PlaybackFinished of the same token.
     */
    private void stopPlaying() {
        if (playing == null) {
            return;
        }
        cancelReports();
        sendPlaybackEvent("PlaybackStopped");
        setState(LpPlayerState.LP_PLAYER_STATE_STOPPED);
        mediaPlayer.reset();
        prepared = false;
        active = false;
        if (manager.getAVSDebugListener() != null) {
            manager.getAVSDebugListener().playbackStoped();
        }
    }

    private void scheduleReports() {
        cancelReports();
        long position = getMediaCurrentPosition();
        if (playing.getProgressReportDelayInMilliseconds() > position) {
            handler.postDelayed(delayReport, playing.getProgressReportDelayInMilliseconds() - position);
        }
        long interval = playing.getProgressReportIntervalInMilliseconds();
        if (interval > 0) {
            handler.postDelayed(intervalReport, interval - position % interval);
        }
    }

    private void cancelReports() {
        handler.removeCallbacks(delayReport);
        handler.removeCallbacks(intervalReport);
    }

    /**
     * AudioPlayer events carry the stream's token, also as the queue entry's token.
     */
    private void sendPlaybackEvent(String name) {
        manager.sendEvent(LPAVSEvent.getAudioPlayerEvent(name, playing.getToken(), getMediaCurrentPosition()), playing.getToken(), null);
    }

    private void sendCommand(String name) {
        manager.sendEvent(LPAVSEvent.getPlaybackControllerEvent(name), "", null);
    }

    /**
     * Puts the state in the AudioPlayer context and broadcasts it.
     */
    private void setState(int state) {
        this.state = state;
        ContextPool.getInstance().setPlaybackState(playing == null ? "" : playing.getToken(), getMediaCurrentPosition(), ACTIVITIES[state]);
        context.sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra(PLAYER_STATE, state));
    }

    /**
     * An alert more than 30 minutes past its time is refused; a later one is stored and sounds
     * at its time, at once if that has just passed.
     */
    private void setAlert(final AvsSetAlertItem alert) {
        long delay;
        try {
            delay = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(alert.getScheduledTime()).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            delay = Long.MIN_VALUE;
        }
        if (delay < -30 * 60 * 1000L) {
            manager.sendEvent(LPAVSEvent.getAlertEvent("SetAlertFailed", alert.getToken()), alert.getToken(), null);
            return;
        }
        removeAlert(alert.getToken());
        alerts.add(alert);
        Runnable due = new Runnable() {
            @Override
            public void run() {
                startAlert(alert);
            }
        };
        alertTasks.put(alert.getToken(), due);
        handler.postDelayed(due, Math.max(0, delay));
        updateAlertsContext();
        manager.sendEvent(LPAVSEvent.getAlertEvent("SetAlertSucceeded", alert.getToken()), alert.getToken(), null);
    }

    private synchronized void startAlert(AvsSetAlertItem alert) {
        alertTasks.remove(alert.getToken());
        activeAlerts.add(alert);
        updateAlertsContext();
        manager.playAlertSound(alert.getType());
        AlertStartedTask task = new AlertStartedTask();
        task.handler = manager.getSystemHandler();
        task.alertItem = alert;
        task.run();
        manager.sendPlaybackInfo();
    }

    private void deleteAlert(String token) {
        boolean known = removeAlert(token);
        updateAlertsContext();
        manager.sendEvent(LPAVSEvent.getAlertEvent(known ? "DeleteAlertSucceeded" : "DeleteAlertFailed", token), token, null);
    }

    /**
     * Cancels the alert with that token, stopping it if it sounds; false when there is none.
     */
    private boolean removeAlert(String token) {
        for (AvsSetAlertItem alert : alerts) {
            if (alert.getToken().equals(token)) {
                handler.removeCallbacks(alertTasks.remove(token));
                alerts.remove(alert);
                if (activeAlerts.remove(alert)) {
                    manager.sendEvent(LPAVSEvent.getAlertStoppedEvent(token), token, null);
                    manager.sendPlaybackInfo();
                }
                return true;
            }
        }
        return false;
    }

    private void updateAlertsContext() {
        ContextPool.getInstance().setAlertsState(new ArrayList<>(alerts), new ArrayList<>(activeAlerts));
    }

    public synchronized boolean isAlertActive() {
        return !activeAlerts.isEmpty();
    }

    /**
     * Stops the sounding alerts: each sends AlertStopped and is removed.
     */
    public synchronized void stopAlert() {
        for (AvsSetAlertItem alert : new ArrayList<>(activeAlerts)) {
            removeAlert(alert.getToken());
        }
        updateAlertsContext();
    }

    /**
     * 1 while an alert sounds, else 0; the device gets it as one byte.
     */
    public int getAlertState() {
        return isAlertActive() ? 1 : 0;
    }

    /**
     * 1 while Alexa speaks, else 0; the device gets it as one byte.
     */
    public int getSpeechState() {
        return currentSpeak != null ? 1 : 0;
    }

    /**
     * The stream's position in ms, or 0 when none is loaded.
     */
    public synchronized long getMediaCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return state == LpPlayerState.LP_PLAYER_STATE_PLAYING;
    }

    /**
     * The play button: resumes a paused stream, and tells AVS (which answers a stopped player
     * with a Play).
     */
    public synchronized void play() {
        if (state == LpPlayerState.LP_PLAYER_STATE_PAUSED) {
            mediaPlayer.start();
            setState(LpPlayerState.LP_PLAYER_STATE_PLAYING);
            sendPlaybackEvent("PlaybackResumed");
            scheduleReports();
        }
        sendCommand("PlayCommandIssued");
    }

    public synchronized void pause() {
        if (state == LpPlayerState.LP_PLAYER_STATE_PLAYING) {
            mediaPlayer.pause();
            cancelReports();
            setState(LpPlayerState.LP_PLAYER_STATE_PAUSED);
            sendPlaybackEvent("PlaybackPaused");
        }
        sendCommand("PauseCommandIssued");
    }

    /**
     * AVS answers with the next stream's Play.
     */
    public void next() {
        sendCommand("NextCommandIssued");
    }

    public void previous() {
        sendCommand("PreviousCommandIssued");
    }

    /**
     * On sign-out and when the device goes: stops speech, streams and alerts, and forgets them,
     * without events, as the link is going.
     */
    public synchronized void resetAll() {
        muteSpeak();
        handler.removeCallbacksAndMessages(null);
        playQueue.clear();
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        active = false;
        playing = null;
        alerts.clear();
        activeAlerts.clear();
        alertTasks.clear();
        updateAlertsContext();
        indicator = null;
        ContextPool.getInstance().setIndicatorState(false, false);
        setState(LpPlayerState.LP_PLAYER_STATE_IDLE);
    }

    /**
     * After an interactive sign-in nothing of an earlier session plays on.
     */
    public void reset() {
        resetAll();
    }

    /**
     * Sign-in calls these with true; nothing turns the player off, so they gate nothing.
     */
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

    /**
     * 0 idle, 1 playing, 2 stopped, 3 paused, 4 buffer underrun, 5 finished.
     */
    public int getState() {
        return state;
    }

    public synchronized int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentTime() {
        return (int) getMediaCurrentPosition();
    }
}
