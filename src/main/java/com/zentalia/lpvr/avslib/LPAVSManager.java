/*
 * Runs one voice-assistant session over several device transports, chosen by setProtocolType.
 * deviceListener receives device data: packets starting with two 0xff bytes are queued and decoded
 * by processOpusPackets into PCM for deviceRecorder, while known command arrays start, cancel or
 * stop a request. sendAudioRequest validates the account and gives audioRequestBody to the speech
 * sender, which streams audio until the request completes, a stop capture is received, or message
 * 8 on uiHandler marks the 8-second timeout. Other events wait in eventQueue, and device commands
 * go only through sendBytes, which needs btManager and ready, so setProtocolType must run before
 * any device traffic.
 */
package com.zentalia.lpvr.avslib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.zentalia.linkplaysbc.SbcDecoder;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAlexaAccount.LpAlexaAccountState;
import com.zentalia.lpvr.avslib.connection.GenericSendEvent;
import com.zentalia.lpvr.avslib.connection.SpeechSendAudio;
import com.zentalia.lpvr.avslib.requestbody.DataRequestBody;
import com.zentalia.lpvr.avslib.speechutils.DeviceRecorder;
import com.zentalia.lpvr.avslib.speechutils.LocalAudioRecorder;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.avslib.utility.StorageUtils;
import com.zentalia.lpvr.avslib.utility.ThreadPoolUtil;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager.LpBleState;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.lpvr.blelib.ota.BESOtaManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.blelib.utils.HexUtil;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Setting;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.lpvrlistener.AppStateListener;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpLintener;
import com.zentalia.lpvr.lpvrlistener.TrulyHandsfreeLintener;
import com.score.rahasak.utils.OpusDecoder;
import com.veldenia.TrulyHandsfreeSDK.Console;

import okio.BufferedSink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Receives app foreground and background changes, HFP start and stop, and wake-word callbacks
 * through the three interfaces; the console is given this instance as its listener in
 * initTrulyHandsfree.
 */
public class LPAVSManager implements AppStateListener, HfpLintener, TrulyHandsfreeLintener {
    @SuppressLint("StaticFieldLeak")
    private static volatile LPAVSManager instance = null;
    private SbcDecoder sbcDecoder;
    private int decodeSampleCount = 320; // opus frame size in samples, each sample is 2 bytes
    private int decodeBufferSize = 40;   // should be size of compressed frame
    /**
     * Assembly buffer for one compressed frame; bufferedBytes counts how much of it was already
     * filled by earlier packets. Only initDecodeData replaces it.
     */
    private byte[] decodeBuffer = new byte[decodeBufferSize];
    /**
     * When true, processOpusPackets skips decoding and stores the raw compressed frames through
     * StorageUtils instead of writing PCM to deviceRecorder; closeOpus sets it and openOpus clears
     * it.
     */
    private boolean opusClosed;
    private SoundPool soundPool;
    private int talkStopSoundId;
    private Console console;
    private int lostConnectSoundId;
    private int timerSoundId;
    private int reminderSoundId;
    private int alarmSoundId;
    private int noLoginSoundId;
    /**
     * Stream IDs of the last lost-connection and not-logged-in prompts, kept so the previous play
     * of the same prompt can be stopped before it is replayed.
     */
    private int lostConnectStreamId;
    private int noLoginStreamId;
    private Context context;
    /**
     * Seconds since the last talk press or status command; the timer thread in
     * startInactivityTimer increments it and resetInactivityCounter sets it back to 0.
     */
    private int inactivitySeconds;
    /**
     * Last LpSpeechState value accepted by setSpeechState; it reaches the device as index 4 of
     * commandSpeechState.
     */
    private int speechState;
    private LPAVSPlayer player;
    private LPAlexaAccount account;
    private AndroidSystemHandler systemHandler;
    private LPAVSMessage lastMessage;
    private LPAVSMessage alertMessage;
    /**
     * STREAM_MUSIC maximum, used to scale between the phone's volume range and the device's 0 to
     * 15 range in both directions.
     */
    private int maxVolume;
    /**
     * Last phone volume forwarded to the device; it starts at 0, so the first broadcast with a
     * nonzero volume is forwarded.
     */
    private int lastVolume;

    private List<AVSListener> avsListeners = new ArrayList<>();
    private boolean ready; // 表示ble/hfp是否已经连接
    private String endpointUrl;
    private SpeechSendAudio speechSender;
    private GenericSendEvent genericEventSender;
    private LocalAudioRecorder localRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * Set by uiHandler when message 8 fires, which ends the streaming loop in audioRequestBody;
     * cleared at the start of each request.
     */
    private boolean recognizeTimedOut;
    /**
     * Set through setReceivedStopCapture; ends the streaming loop in the same way as a timeout.
     */
    private boolean stopCaptureReceived;
    private AudioManager audioManager;
    /**
     * When true, the HFP play and pause media keys toggle playback instead of starting
     * recognition.
     */
    private boolean closePlayRecognizeSwitch;
    /**
     * When true, stopDeviceRecording skips the half-volume talk-stop sound.
     */
    private boolean closePromptSwitch;
    /**
     * One of the LpAvsProtocolType values; it decides which recorder, device command and audio
     * stream type each path uses.
     */
    private int protocolType;

    /**
     * Scratch values for processOpusPackets, kept as fields. Only bufferedBytes carries over from
     * one packet to the next, as the number of bytes already in decodeBuffer.
     */
    private int dataOffset;
    private int frameCount;
    private int totalLength;
    private int bufferedBytes;
    private int copyLength;
    private int frameLength;
    private OpusDecoder opusDecoder;
    /**
     * FIFO of raw audio packets from the device: onDataReceived appends, and processOpusPackets
     * takes one packet per task from the front.
     */
    private List<byte[]> pendingAudioPackets = Collections.synchronizedList(new ArrayList<byte[]>());
    private LPAVSBTManager btManager;
    private LPAVSOTAManager otaManager;

    private MediaSessionCompat mediaSession;
    private boolean switchDebug;
    private DeviceRecorder deviceRecorder;
    private AVSDebugListener debugListener;
    private List<Setting> settings = new ArrayList<>();
    /**
     * Events waiting to be sent; each sendEvent call adds one entry and schedules one drain task
     * in checkEventQueue.
     */
    private List<EventQueueEntity> eventQueue = Collections.synchronizedList(new ArrayList<EventQueueEntity>());
    /**
     * Indexed by the LpAvsSettingsLocal constants, so the order must match them: index 4 gives
     * de-DE.
     */
    private String[] locales = {"en-US","en-CA","en-GB","en-IN","de-DE","ja-JP"};

    /**
     * Bytes streamed in the current request; reported to debugListener when recording stops, then
     * reset to 0.
     */
    private int recordedByteCount = 0;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8:
                    recognizeTimedOut = true;
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private ZentaLiaAVSConnectionService downchannelService;
    /**
     * When the connection service binds, the account is validated on the cached pool and the
     * downchannel is opened only for a valid account; not logged in or a failure leaves it closed.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            downchannelService = ((ZentaLiaAVSConnectionService.DownchannelBinder) service).getService();
            ThreadPoolUtil.getInstance().getCachedPool().execute(new Runnable() {
                @Override
                public void run() {
                    account.validateAccount(new AvsAccountStateCallback() {
                        @Override
                        public void onAccountValid(String token) {
                            openDownchannelThread();
                        }

                        @Override
                        public void onAccountNotLogin() {

                        }

                        @Override
                        public void onFailure(Exception exception) {
                        }
                    });
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Every use of downchannelService checks for null, so after a disconnect the
            // network-state report and the downchannel open and close calls do nothing.
            downchannelService = null;
        }
    };

    private DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void onStateChanged(BaseDevice device) {
            if (device.isConnected()) {
                onConnected();
            }
            if (!device.isConnected() && ready) {
                ready = false;
                stopPlayback();
                // When isCallSending() is true, a request counts as in flight and is cancelled
                // instead of a new one starting. Message 8 is removed so it cannot mark a later
                // request as timed out. The same sequence recurs wherever a talk press can arrive.
                if (getSpeechSender().isCallSending()) {
                    cancelAudioRequest(false);
                    player.muteSpeak();
                    player.cancelMessage(567);
                    if (uiHandler.hasMessages(8)) {
                        uiHandler.removeMessages(8);
                    }
                }
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            // The audio check comes first; other data is matched against the command arrays by
            // exact content, or by length and leading bytes for the volume and alert keys, so
            // unmatched data is ignored.
            if (data.length > 1 && (data[0] == ((byte) 0xff)) && (data[1] == ((byte) 0xff))) {
                pendingAudioPackets.add(data);
                processOpusPackets();
            } else if (Arrays.equals(InstructionConstants.commandStatusQuery, data) || Arrays.equals(InstructionConstants.commandStatusAck, data)) {
                // Status query or acknowledgement, logged below as a BLE talk press. Only the
                // query stops an active alert; an acknowledgement during an alert falls through to
                // the cancel or start logic.
                resetInactivityCounter();
                if (Arrays.equals(InstructionConstants.commandStatusQuery, data) && player.isAlertActive()) {
                    player.stopAlert();
                } else {
                    if (getSpeechSender().isCallSending()) {
                        cancelAudioRequest(false);
                        player.muteSpeak();
                        player.cancelMessage(567);
                        if (uiHandler.hasMessages(8)) {
                            uiHandler.removeMessages(8);
                        }
                    } else if (!handleOfflineState()) {
                        // BES BLE devices get commandSetSource as the reply, other devices
                        // commandSetVolume. Recording starts here right away; the branch for a
                        // received commandSetVolume or commandSetSource starts it as well.
                        if (getBtManager() != null && getBtManager() instanceof BleManager && ((BleManager) getBtManager()).isBes()) {
                            sendBytes(InstructionConstants.commandSetSource);
                        } else {
                            sendBytes(InstructionConstants.commandSetVolume);
                        }

                        Log.i("AVS_TAG", "ble方式, talk键按下");
                        // HFP_BLE hands recording to btManager; the other transports open the
                        // request directly.
                        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE && btManager != null) {
                            btManager.startRecord();
                        } else {
                            sendAudioRequest();
                        }
                    }
                }
            } else if (Arrays.equals(InstructionConstants.commandInitPayload, data)) {
                // The device's init command is answered with commandSetMode.
                sendBytes(InstructionConstants.commandSetMode);
            } else if (Arrays.equals(InstructionConstants.commandSetVolume, data) || Arrays.equals(InstructionConstants.commandSetSource, data)) {
                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE && btManager != null) {
                    btManager.startRecord();
                } else {
                    sendAudioRequest();
                }
            } else if (Arrays.equals(InstructionConstants.commandPlayOne, data)) {
                Log.i("AVS_TAG", "spp方式, talk键按下");
                resetInactivityCounter();
                if (player.isAlertActive()) {
                    player.stopAlert();
                    return;
                }

                if (getSpeechSender().isCallSending()) {
                    cancelAudioRequest(false);
                    player.muteSpeak();
                    player.cancelMessage(567);
                    if (uiHandler.hasMessages(8)) {
                        uiHandler.removeMessages(8);
                    }

                    return;
                }

                if (!handleOfflineState()) {
                    sendBytes(InstructionConstants.commandSetTrack);
                    sendAudioRequest();
                }
            } else if (Arrays.equals(InstructionConstants.commandSetTrack, data)) {
                sendAudioRequest();
            } else if (data.length == 5 && data[0] == 0x0b && data[1] == 0xFFFFFF80) {
                // 硬件按键调节音量
                if (audioManager != null) {
                    // Byte 1 is compared with 0xFFFFFF80, which a byte equals only when it holds
                    // (byte) 0x80, after sign extension. Byte 4 is a device level from 0 to 15
                    // scaled to the phone range: with maxVolume 30 and level 7, v = 7 * 30 / 15 =
                    // 14.
                    int v = data[4] * maxVolume / 15;

                    // Levels above 15 overshoot and are capped: level 20 with maxVolume 30 gives
                    // 40, stored as 30. A negative byte gives a negative v, stored as 0.
                    if (v > maxVolume) {
                        v = maxVolume;
                    } else if (v < 0) {
                        v = 0;
                    }

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, AudioManager.FLAG_VIBRATE);
                }
            } else if (data.length >= 2 && data[0] == 0x13 && data[1] == 0xFFFFFF80) {
                Log.i("AVS_TAG", "按键停止闹钟");
                player.stopAlert();
            }
        }
    };

    private DataRequestBody audioRequestBody = new DataRequestBody() {

        @Override
        public void writeTo(@NonNull BufferedSink sink) throws IOException {
            // writeTo blocks until its loop ends, so the request body stays open for the whole
            // utterance. Each transport reads from its own source, and every loop stops when the
            // request completes, a stop capture arrives or the timeout flag is set.
            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                byte[] audioBuffer;

                while (deviceRecorder != null && !getSpeechSender().isCompleted() && !stopCaptureReceived && !recognizeTimedOut) {
                    audioBuffer = deviceRecorder.drain();
                    recordedByteCount += audioBuffer.length;
                    sink.write(audioBuffer);

                    // Pauses 10 ms between drains so the loop does not spin.
                    SystemClock.sleep(10);
                }

                // Removed here so a timeout still pending after the loop cannot set
                // recognizeTimedOut later.
                if (uiHandler.hasMessages(8)) {
                    uiHandler.removeMessages(8);
                }

                stopDeviceRecording();
            } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
                byte[] audioBuffer;

                // The TRULYHANDSFREE branch reads from the console and, unlike the other branches,
                // reports the byte count and moves to PROCESSING inline rather than through a stop
                // method.
                for (; !getSpeechSender().isCompleted() && !stopCaptureReceived && !recognizeTimedOut; SystemClock.sleep(10)) {
                    audioBuffer = console.consumeRecording();
                    recordedByteCount += audioBuffer.length;
                    sink.write(audioBuffer);
                }

                if (uiHandler.hasMessages(8)) {
                    uiHandler.removeMessages(8);
                }

                if (debugListener!=null) {
                    debugListener.StopRecord(recordedByteCount);
                }

                recordedByteCount = 0;

                setSpeechState(LpSpeechState.LP_SPEECH_STATE_PROCESSING);
                // The talk-stop sound plays only if the request has not already completed.
                if (!getSpeechSender().isCompleted())
                    playSound(talkStopSoundId);
            } else {
                byte[] audioBuffer;

                // HFP, HFP_BLE and any other type read from localRecorder. A null buffer means no
                // new audio yet, so the loop waits 10 ms and checks the end conditions again.
                while (localRecorder != null && !getSpeechSender().isCompleted() && !stopCaptureReceived && !recognizeTimedOut) {
                    byte[] data = localRecorder.pollBuffer();

                    if (data == null) {
                        SystemClock.sleep(10);
                        continue;
                    }

                    audioBuffer = data;
                    recordedByteCount += data.length;
                    sink.write(audioBuffer);
                }

                if (uiHandler.hasMessages(8)) {
                    uiHandler.removeMessages(8);
                }

                stopLocalRecording();
            }
        }
    };

    private LPAVSManager() {
    }

    /**
     * Setup order matters: systemHandler needs player, the initial volume state needs
     * systemHandler for toPercent, and each loadSound needs soundPool built first. The stored
     * context is the application context.
     */
    private LPAVSManager(@NonNull Context context) {
        this.context = context.getApplicationContext();
        BaseCoreApplication.mInstance.setAppStateListener(this);

        this.account = new LPAlexaAccount(this.context);
        account.generateCodeVerifier();

        // Endpoint saved by setEndpointUrl under url_endpoint, falling back to the alexa_api
        // string resource.
        endpointUrl = AvsUtil.getPreferences(context).getString("url_endpoint", context.getString(R.string.alexa_api));
        player = new LPAVSPlayer(this.context, this);
        systemHandler = new AndroidSystemHandler(this.context, this, player);
        // The timer thread starts here; its loop never exits.
        startInactivityTimer();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            long currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Seeds the shared context with the current volume as a percentage; a volume of 0 is
            // reported as muted.
            ContextPool.getInstance().setVolumeState(systemHandler.toPercent(currentVolume), currentVolume == 0);
        }

        // Binding is asynchronous; the downchannel opens later, in serviceConnection, once the
        // account validates.
        bindAvsService();

        initSbcDecoder();

        // Up to 10 sounds can play at once; the loaded IDs are kept for playSound.
        soundPool = new SoundPool.Builder().setMaxStreams(10).build();
        talkStopSoundId = loadSound(R.raw.talk_stop_t);
        lostConnectSoundId = loadSound(R.raw.lostconnect);
        noLoginSoundId = loadSound(R.raw.no_login);
        alarmSoundId = loadSound(R.raw.ful_system_alerts_melodic_01_short);
        timerSoundId = loadSound(R.raw.ful_system_alerts_melodic_02_short);
        reminderSoundId = loadSound(R.raw.ful_alerts_notification_03);
        // Phone volume changes are forwarded to the device and reported to the service through
        // MyVolumeReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.setPriority(Integer.MAX_VALUE);
        MyVolumeReceiver volumeReceiver = new MyVolumeReceiver();
        context.registerReceiver(volumeReceiver, filter);

        initMediaSession();
    }

    /**
     * Sets the compressed frame size in bytes that processOpusPackets splits packets into. Call it
     * before audio flows: a new buffer is allocated, and bytes already assembled are not carried
     * over.
     */
    public void initDecodeData(int sampleCount) {
        decodeBufferSize = sampleCount;
        decodeBuffer = new byte[sampleCount];
    }

    private int loadSound(int res) {
        return soundPool.load(this.context, res, 1);
    }

    /**
     * The argument is a sound ID from loadSound. It plays once at full volume with priority 0 and
     * normal rate, and returns the stream ID, or 0 if SoundPool could not play it.
     */
    private int playSound(int res) {
        return soundPool.play(res, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Any other type plays nothing and returns 0, the same value SoundPool gives for a failed
     * play.
     */
    int playAlertSound(String type) {
        int streamID = 0;
        switch (type) {
            case "ALARM":
                streamID = playSound(alarmSoundId);
                break;

            case "TIMER":
                streamID = playSound(timerSoundId);
                break;

            case "REMINDER":
                streamID = playSound(reminderSoundId);
                break;
        }

        return streamID;
    }

    private class MyVolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards a changed STREAM_MUSIC volume to the device as a level from 0 to 15, then
            // updates the shared context and queues a volume-changed event with no callback.
            // Example: volume 14 with maxVolume 30 gives 14 * 15 / 30 = 7.
            if (TextUtils.equals(intent.getAction(), "android.media.VOLUME_CHANGED_ACTION")) {
                int volume = 0;
                if (audioManager != null) {
                    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    System.out.println("广播接收 === "+volume);
                }

                // A broadcast whose STREAM_MUSIC level is unchanged sends nothing.
                if (volume != lastVolume) {
                    // Writes into the shared commandVolume array; sendBytes sends a copy of it.
                    InstructionConstants.commandVolume[4] = (byte) (volume * 15 / maxVolume);
                    sendBytes(InstructionConstants.commandVolume);

                    ContextPool.getInstance().setVolumeState(systemHandler.toPercent(volume), volume == 0);
                    sendVolumeChangedEvent(systemHandler.toPercent(volume), volume== 0, null);

                    lastVolume = volume;
                }
            }
        }
    }

    /**
     * The context is used only by the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static LPAVSManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (LPAVSManager.class) {
                if (instance == null) {
                    instance = new LPAVSManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Must run before TRULYHANDSFREE recognition: the start methods skip the console while it is
     * null, and audioRequestBody reads from it on that transport.
     */
    public void initTrulyHandsfree() {
        console = new Console();
        console.init(this.context, this, this);
    }

    /**
     * Media buttons act on key release only. In HFP mode play and pause both start recognition
     * unless closePlayRecognizeSwitch is set; otherwise they toggle playback. Next and previous go
     * straight to the player.
     */
    void initMediaSession() {
        mediaSession = new MediaSessionCompat(this.context, "com.example.mediabutton");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                System.out.println("keyevent === "+keyEvent);
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    int keyCode = keyEvent.getKeyCode();
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_PLAY!");
                            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP && !closePlayRecognizeSwitch) {
                                Log.i("AVS_TAG", "hfp方式, talk键按下");
                                startRecognize();
                            } else {
                                togglePlayback();
                            }

                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_PAUSE!");
                            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP && !closePlayRecognizeSwitch) {
                                Log.i("AVS_TAG", "hfp方式, talk键按下");
                                startRecognize();
                            } else {
                                togglePlayback();
                            }

                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_NEXT!");
                            if (player != null)
                                player.next();

                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_PREVIOUS!");
                            if (player != null)
                                player.previous();
                            break;
                    }
                }
                return super.onMediaButtonEvent(intent);
            }
        });
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setActive(true);
    }

    public boolean isClosePlayRcognizeSwitch() {
        return closePlayRecognizeSwitch;
    }

    public boolean isClosePromptSwitch() {
        return closePromptSwitch;
    }

    public void setClosePlayRcognizeSwitch(boolean closePlayRecognizeSwitch) {
        this.closePlayRecognizeSwitch = closePlayRecognizeSwitch;
    }

    public void setClosePromptSwitch(boolean closePromptSwitch) {
        this.closePromptSwitch = closePromptSwitch;
    }

    /**
     * Requesting the transport already in use returns early and keeps the current manager and its
     * listener, though the type is stored. Any other switch away from a BLE or SPP manager
     * disconnects it first. HFP_BLE also uses BleManager.
     */
    public void setProtocolType(int protocolType) {
        if (btManager != null) {
            // An HFP_BLE request never takes this early return, so an existing BleManager is
            // disconnected and a new one is built.
            if (protocolType == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE && btManager instanceof BleManager
                    || protocolType == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP && btManager instanceof SppManager) {
                // The manager stays, but HFP_BLE to BLE still changes the recording path.
                this.protocolType = protocolType;
                return;
            } else if (btManager instanceof SppManager || btManager instanceof BleManager) {
                // Only SPP and BLE managers are disconnected; the do-nothing manager used for HFP
                // and TRULYHANDSFREE is simply replaced.
                btManager.disconnect();
            }
        }

        this.protocolType = protocolType;

        // BLE, HFP_BLE and SPP need a real device manager and the decoder; SPP is paired with
        // BESOtaManager, the BLE types with ActionOtaManager.
        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                btManager = new SppManager(context, this);
                otaManager = new BESOtaManager(context);
            } else {
                btManager = new BleManager(context, this);
                otaManager = new ActionOtaManager(context);
            }

            if (opusDecoder == null) {
                opusDecoder = new OpusDecoder();
            }

            // The decoder is set for 16000 Hz mono with decodeSampleCount samples per frame, and
            // it is initialised again on every switch to these transports.
            opusDecoder.init(16000, 1, decodeSampleCount);
        } else {
            // HFP and TRULYHANDSFREE get a manager whose scan, send, connect and disconnect do
            // nothing, so commands sent through it are dropped, and onConnected marks the session
            // ready at once with no device.
            btManager = new LPAVSBTManager(context, this) {
                @Override
                public void startScan() {

                }

                @Override
                public void stopScan() {

                }

                @Override
                public void sendData(byte[] data) {

                }

                @Override
                public void connect(BaseDevice device) {

                }

                @Override
                public void disconnect() {

                }
            };

            onConnected();
        }

        // The listener is registered on each newly built manager; a kept manager skips this
        // through the early return because it already received the listener when it was built
        // here.
        btManager.registerListener(deviceListener);
    }

    /**
     * The value is also persisted under switch_debug; isSwitchDebug reads the preference, not the
     * field, so the setting survives a restart.
     */
    public void setSwitchDebug(boolean switchDebug) {
        this.switchDebug = switchDebug;

        SharedPreferences prefs = AvsUtil.getPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("switch_debug", switchDebug);
        editor.apply();
    }

    public int getProtocolType() {
        return this.protocolType;
    }

    public boolean isSwitchDebug() {
        SharedPreferences p = AvsUtil.getPreferences(context.getApplicationContext());

        return p.getBoolean("switch_debug", false);
    }

    /**
     * Each value is sent to the device as the single byte at index 4 of commandSpeechState.
     */
    public class LpSpeechState {
        public static final int LP_SPEECH_STATE_IDLE = 0;
        public static final int LP_SPEECH_STATE_LISTENING = 1;
        public static final int LP_SPEECH_STATE_PROCESSING = 2;
        public static final int LP_SPEECH_STATE_SPEAKING = 3;
        public static final int LP_SPEECH_STATE_ERROR = 4;
    }

    public class LpAvsSettingsLocal {
        public static final int LP_AVS_SETTINGS_EN_US = 0;
        public static final int LP_AVS_SETTINGS_EN_CA = 1;
        public static final int LP_AVS_SETTINGS_EN_GB = 2;
        public static final int LP_AVS_SETTINGS_EN_IN = 3;
        public static final int LP_AVS_SETTINGS_DE_DE = 4;
        public static final int LP_AVS_SETTINGS_JA_JP = 5;
    }

    /**
     * BLE and SPP stream device audio through deviceRecorder, HFP and HFP_BLE record on the phone
     * through localRecorder, and TRULYHANDSFREE reads from the console.
     */
    public class LpAvsProtocolType {
        public static final int LP_AVS_PROTOCOL_BLE = 0;
        public static final int LP_AVS_PROTOCOL_HFP_BLE = 1;
        public static final int LP_AVS_PROTOCOL_HFP = 2;
        public static final int LP_AVS_PROTOCOL_SPP = 3;
        public static final int LP_AVS_PROTOCOL_TRULYHANDSFREE = 4;
    }

    /**
     * Binding auto-creates the service; a false result from bindService leads straight to another
     * attempt.
     */
    private void bindAvsService() {
        Intent intent = new Intent(this.context, ZentaLiaAVSConnectionService.class);
        boolean bindSuccess = false;
        if (this.context != null) {
            bindSuccess = this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (bindSuccess) {
            Log.i("LPAVSManager", "service bind successed!!!");
        } else {
            bindAvsService();
        }
    }

    /**
     * True ends the streaming loop in audioRequestBody; sendAudioRequest sets it back to false
     * before each request.
     */
    public void setReceivedStopCapture(boolean stopCaptureReceived) {
        this.stopCaptureReceived = stopCaptureReceived;
    }

    private void initSbcDecoder() {
        sbcDecoder = new SbcDecoder();
        sbcDecoder.init();
    }

    /**
     * Called when the device disconnects while ready.
     */
    void stopPlayback() {
        player.resetAll();
    }

    /**
     * Does nothing until the connection service is bound.
     */
    public void openDownchannelThread() {
        if (downchannelService != null)
            downchannelService.rebootDownchannel();
    }

    public void closeDownchannelThread() {
        if (downchannelService != null) {
            downchannelService.cancelDownchannel();
        }
    }

    public void setAVSDebugListener(AVSDebugListener debugListener) {
        this.debugListener = debugListener;
    }

    public AVSDebugListener getAVSDebugListener() {
        return this.debugListener;
    }

    /**
     * ready is set first because every send below goes through sendBytes, which drops commands
     * while ready is false. Queued speech and indicators resume, then state goes to the device;
     * account state goes before player state only when logged in.
     */
    private void onConnected() {
        ready = true;

        if (getPlayer() != null) {
            getPlayer().playNextSpeak();
            getPlayer().showNextIndicator();
        }

        refreshAppState();
        sendPlaybackInfo();
        sendSpeechState();
        sendDownchannelState();

        if (account.getState() == LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN) {
            sendPlayerState();
            sendAccountState();
        } else {
            sendAccountState();
            sendPlayerState();
        }
    }

    boolean isReady() {
        return ready;
    }

    /**
     * Takes one packet per task on the callback executor and schedules the next task from finally,
     * so packets are handled in arrival order and an error or decode failure still moves on. After
     * a 3-byte header, bytes are packed into frames of decodeBufferSize. Example with size 40,
     * bufferedBytes 10 and a 63-byte packet: the 60 payload bytes give a total of 70, one frame is
     * completed with 30 new bytes and decoded, and 70 % 40 = 30 bytes stay buffered.
     */
    private void processOpusPackets() {
        ThreadPoolUtil.getInstance().getCallbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!pendingAudioPackets.isEmpty()) {
                    byte[] dataPacket = pendingAudioPackets.remove(0);

                    try {
                        if (opusClosed) {
                            StorageUtils.writeTextFile(HexUtil.toHexString(dataPacket), "closeOpus.txt");
                        } else
                            StorageUtils.writeTextFile(HexUtil.toHexString(dataPacket), "openOpus.txt");

                        frameLength = dataPacket.length;
                        if (getAVSDebugListener() != null) {
                            getAVSDebugListener().receivedBleDataLength(dataPacket.length);
                        }
                        // the first 3 bytes of a packet are a header
                        frameLength = frameLength - 3;
                        dataOffset = 3;
                        totalLength = bufferedBytes + frameLength;
                        copyLength = 0;

                        // Anything is decoded only once buffered plus new bytes make at least one
                        // whole frame; otherwise the payload is appended, so 10 buffered bytes
                        // plus a 23-byte packet leave 30.
                        if (totalLength >= decodeBufferSize) {
                            frameCount = totalLength / decodeBufferSize;

                            for (int i = 0; i < frameCount; i++) {
                                // The first frame takes just enough to fill the buffer; after it
                                // bufferedBytes is 0, so each further frame copies a full
                                // decodeBufferSize.
                                copyLength = decodeBufferSize - bufferedBytes;
                                System.arraycopy(dataPacket, dataOffset, decodeBuffer, bufferedBytes, copyLength);
                                dataOffset += copyLength;
                                bufferedBytes = 0;

                                short[] samples = null;
                                // On SBC devices any decoder result other than 256 discards this
                                // frame, the rest of the packet and the partial buffer; Opus
                                // decoding must return exactly decodeSampleCount samples, or the
                                // same happens.
                                if (getBtManager() != null && getBtManager() instanceof BleManager && ((BleManager) getBtManager()).isSbc()) {
                                    samples = new short[decodeBufferSize * 4];
                                    int decode = sbcDecoder.decode(decodeBuffer, samples);

                                    if (decode != 256) {
                                        System.out.println("error : " + HexUtil.toHexString(decodeBuffer));
                                        bufferedBytes = 0;
                                        return;
                                    }
                                } else {
                                    // With opusClosed the frame is not decoded and samples stays
                                    // null; the raw frame is written below instead.
                                    if (!opusClosed) {
                                        samples = new short[decodeBufferSize * 8];
                                        int decodeSuccess = opusDecoder.decode(decodeBuffer, samples);
                                        if (decodeSuccess != decodeSampleCount) {
                                            bufferedBytes = 0;
                                            return;
                                        }
                                    }
                                }


                                // Nothing is kept until the first BLE or SPP request has created
                                // deviceRecorder; PCM goes in as little-endian bytes from
                                // shortsToBytes.
                                if (deviceRecorder != null) {
                                    if (opusClosed) {
                                        StorageUtils.writeBytes(decodeBuffer);
                                    } else {
                                        deviceRecorder.write(shortsToBytes(samples));
                                    }
                                }
                            }

                            // Bytes left after the last whole frame start the next frame at index
                            // 0.
                            copyLength = totalLength % decodeBufferSize;
                            System.arraycopy(dataPacket, dataOffset, decodeBuffer, bufferedBytes, copyLength);
                            bufferedBytes = copyLength;
                        } else {
                            System.arraycopy(dataPacket, dataOffset, decodeBuffer, bufferedBytes, frameLength);
                            bufferedBytes += frameLength;
                        }

                        // On SPP each packet that gets this far is answered with commandSetLevel.
                        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                            sendBytes(InstructionConstants.commandSetLevel);
                        }
                    } catch (Exception e) {
                        // A failure drops the partial frame so the next packet starts from an
                        // empty buffer.
                        bufferedBytes = 0;
                        Log.i("AVS_TAG", e.toString());
                        e.printStackTrace();
                    } finally {
                        processOpusPackets();
                    }
                }
            }
        });
    }

    /**
     * Playback toggles only when there is no manager or the manager's device is connected.
     */
    private void togglePlayback() {
        if (btManager == null || btManager.getState() == LpBleState.LP_BLE_STATE_CONNECTED) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        }
    }

    /**
     * Each state sender writes one value into index 4 of a shared command array before sending;
     * values above 127 wrap as a signed byte.
     */
    void sendAccountState() {
        if (getAccount() != null) {
            InstructionConstants.commandAccountState[4] = (byte) getAccount().getAccountState();
            sendBytes(InstructionConstants.commandAccountState);
        }
    }

    void sendPlayerState() {
        if (getPlayer() != null) {
            InstructionConstants.commandPlayerState[4] = (byte) getPlayer().getSpeechState();
            sendBytes(InstructionConstants.commandPlayerState);
        }
    }

    void sendPlaybackInfo() {
        if (getPlayer() != null) {
            InstructionConstants.commandAlertState[4] = (byte) getPlayer().getAlertState();
            sendBytes(InstructionConstants.commandAlertState);
        }
    }

    /**
     * Skipped until the connection service is bound.
     */
    void sendDownchannelState() {
        if (downchannelService != null) {
            InstructionConstants.commandNetworkState[4] = (byte) downchannelService.getNetworkState();
            sendBytes(InstructionConstants.commandNetworkState);
        }
    }

    private void refreshAppState() {
    }

    /**
     * local indexes locales by the LpAvsSettingsLocal constants, so 2 sends en-GB, and values
     * outside 0 to 5 throw. The list is cleared first, so each update carries exactly one locale.
     */
    public void updateLPAVSLocal(int local,AvsSendEventCallback callback) {
        settings.clear();
        settings.add(new Setting(locales[local]));
        sendEvent(LPAVSEvent.getSettingsUpdated(settings), "",callback);
    }

    public LPAVSPlayer getPlayer() {
        return player;
    }

    AndroidSystemHandler getSystemHandler() {
        return systemHandler;
    }

    public LPAlexaAccount getAccount() {
        return account;
    }

    public LPAVSBTManager getBtManager() {
        return btManager;
    }

    public LPAVSOTAManager getLpavsotaManager() {
        return otaManager;
    }

    /**
     * Little-endian PCM: sample 0x1234 becomes bytes 0x34, 0x12. On SBC devices only the first 128
     * samples, 256 bytes, are kept, though the array holds decodeBufferSize * 4.
     */
    private byte[] shortsToBytes(short[] samples) {
        int length = samples.length;
        if (getBtManager() != null && getBtManager() instanceof BleManager && ((BleManager) getBtManager()).isSbc()) {
            length = 128;
        }

        byte[] sampleBuffer = new byte[length * 2];

        for (int i = 0; i < length; i++) {
            sampleBuffer[i * 2] = (byte) samples[i];
            sampleBuffer[i * 2 + 1] = (byte) (samples[i] >> 8);
        }

        return sampleBuffer;
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void registerAVSListener(AVSListener listener) {
        if (listener != null && !avsListeners.contains(listener)) {
            avsListeners.add(listener);
        }
    }

    public void unRegisterAVSListener(AVSListener listener) {
        if (listener != null && avsListeners.contains(listener)) {
            avsListeners.remove(listener);
        }
    }

    /**
     * Returns the live list, which every notification loop iterates directly.
     */
    public List<AVSListener> getAVSListeners() {
        return avsListeners;
    }

    /**
     * Persists under url_endpoint, the key the constructor reads, so the endpoint survives a
     * restart.
     */
    void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
        AvsUtil.getPreferences(context).edit().putString("url_endpoint", endpointUrl).apply();
    }

    /**
     * Created lazily with the singleton and reused for every request; isCallSending and
     * isCompleted on it drive the cancel-or-start decisions and end the streaming loops.
     */
    private SpeechSendAudio getSpeechSender() {
        if (speechSender == null) {
            speechSender = new SpeechSendAudio(instance, systemHandler);
        }

        return speechSender;
    }

    private GenericSendEvent getGenericSender() {
        if (genericEventSender == null) {
            genericEventSender = new GenericSendEvent(instance, systemHandler);
        }

        return genericEventSender;
    }

    /**
     * A null message is ignored.
     */
    void notifyMessage(LPAVSMessage message) {
        if (message != null) {
            for (AVSListener listener : getAVSListeners()) {
                listener.zentaLiaAVSMessageCome(message);
            }
        }
    }

    void setLastMessage(LPAVSMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    void setAlertMessage(LPAVSMessage lastMessage) {
        this.alertMessage = lastMessage;
    }

    /**
     * For speech, listeners get the last render message, or an empty render payload when none is
     * set; otherwise they get the alert message, or the same empty payload through
     * clearRenderInfo.
     */
    void dispatchRenderMessage(boolean isSpeak) {
        if (isSpeak) {
            if (lastMessage == null) {
                for (AVSListener listener : getAVSListeners()) {
                    listener.zentaLiaAVSMessageCome(new LPAVSRenderPlayerInfo("", "", "", "", "", 0, new LPAVSImage("", 0, 0),
                            false, true, false, false, true, false));
                }
            } else {
                notifyMessage(lastMessage);
            }
        } else {
            if (alertMessage == null) {
                clearRenderInfo();
            } else {
                notifyMessage(alertMessage);
            }
        }
    }

    /**
     * Sends every listener a player-info payload with blank text, zero values and a blank image.
     */
    void clearRenderInfo() {
        for (AVSListener listener : getAVSListeners()) {
            listener.zentaLiaAVSMessageCome(new LPAVSRenderPlayerInfo("", "", "", "", "",
                    0, new LPAVSImage("", 0, 0),
                    false, true, false, false, true, false));
        }
    }

    public int getSpeechState() {
        return speechState;
    }

    /**
     * With network state 0 the new state is dropped: listeners and the device keep the old value.
     * An unbound service does not block the update.
     */
    public void setSpeechState(int speechState) {
        if (downchannelService != null && downchannelService.getNetworkState() == 0) {
            Log.i("AVS_TAG", "未连接网络 , 不更新speech状态");
        } else {
            this.speechState = speechState;
            Log.i("AVS_TAG", " SpeechState === "+speechState);

            for (AVSListener listener : getAVSListeners()) {
                listener.zentaLiaAVSSpeechStateChange(this.speechState);
            }

            sendSpeechState();
        }
    }

    /**
     * Writes into the shared command array; sendBytes sends a copy.
     */
    private void sendSpeechState() {
        InstructionConstants.commandSpeechState[4] = (byte) speechState;
        sendBytes(InstructionConstants.commandSpeechState);
    }

    /**
     * Ends a BLE or SPP recording. The talk-stop sound plays at half volume unless prompts are off
     * or the request already completed. Cleanup runs only if deviceRecorder exists; clearing the
     * queued packets keeps leftovers of this utterance out of the next request.
     */
    private void stopDeviceRecording() {
        if (!closePromptSwitch && !getSpeechSender().isCompleted())
            soundPool.play(talkStopSoundId, 0.5f, 0.5f, 0, 0, 1);

        if (deviceRecorder != null) {
            sendStopDeviceRecordData();
            setSpeechState(LpSpeechState.LP_SPEECH_STATE_PROCESSING);

            pendingAudioPackets.clear();
            StorageUtils.closeStream();

            if (debugListener!=null) {
                debugListener.StopRecord(recordedByteCount);
            }

            recordedByteCount = 0;
        }
    }

    /**
     * Ends a phone-side recording: btManager stops recording, the device gets a stop command only
     * on HFP_BLE among the transports that reach here, and the state moves to PROCESSING before
     * localRecorder stops.
     */
    private void stopLocalRecording() {
        if (btManager != null)
            btManager.stopRecord();

        sendStopDeviceRecordData();

        setSpeechState(LpSpeechState.LP_SPEECH_STATE_PROCESSING);

        if (localRecorder != null) {
            localRecorder.stop();

            if (debugListener!=null) {
                debugListener.StopRecord(recordedByteCount);
            }

            recordedByteCount = 0;
        }
    }

    /**
     * All device commands pass through here. Nothing is sent while there is no manager or ready is
     * false. The managers write on another thread, so each command goes as a copy: the state
     * commands are shared arrays that the next state rewrites.
     */
    private void sendBytes(byte[] bytes) {
        if (btManager != null && ready) {
            btManager.sendData(bytes.clone());
        }
    }

    /**
     * Sends commandStreamOff and switches processOpusPackets to storing raw frames instead of
     * decoding.
     */
    public void closeOpus() {
        sendBytes(InstructionConstants.commandStreamOff);
        opusClosed = true;
    }

    /**
     * Sends commandStreamOn and switches processOpusPackets back to decoding into deviceRecorder.
     */
    public void openOpus() {
        sendBytes(InstructionConstants.commandStreamOn);
        opusClosed = false;
    }

    /**
     * HFP and TRULYHANDSFREE send nothing here.
     */
    public void sendStopDeviceRecordData() {
        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
            sendBytes(InstructionConstants.commandReset);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
            sendBytes(InstructionConstants.commandPauseOne);
        }
    }

    /**
     * A talk press: it stops an active alert, or cancels an in-flight request, or plays a prompt
     * when offline or logged out; only otherwise does recognition begin.
     */
    public void startRecognize() {
        resetInactivityCounter();
        if (player.isAlertActive()) {
            player.stopAlert();
            return;
        }

        if (getSpeechSender().isCallSending()) {
            cancelAudioRequest(false);
            player.muteSpeak();
            player.cancelMessage(567);
            if (uiHandler.hasMessages(8)) {
                uiHandler.removeMessages(8);
            }

            return;
        }

        if (handleOfflineState()) {
            return;
        }

        // BLE and HFP_BLE send commandStatusQuery and SPP sends commandPlayOne, the same arrays
        // onDataReceived treats as talk presses when they come from the device; no request opens
        // here for these transports.
        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
            sendBytes(InstructionConstants.commandStatusQuery);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
            sendBytes(InstructionConstants.commandPlayOne);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE) {
            sendBytes(InstructionConstants.commandStatusQuery);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP && btManager != null) {
            btManager.startRecord();
        } else {
            // The console buffer is cleared before recognition starts so audio recorded earlier is
            // not streamed; only TRULYHANDSFREE gets the TAP initiator.
            if (console != null) {
                console.clearBuffer();
                console.setRecognize(true);
            }

            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
                Initiator initiator = new Initiator();
                initiator.setType("TAP");
                getSpeechSender().setInitiator(initiator);
            }

            sendAudioRequest();
        }
    }

    /**
     * Unlike startRecognize, this neither stops alerts nor cancels an in-flight request. The
     * WAKEWORD initiator is set only when wakeWord is true.
     */
    void startWakeWordRecognize(boolean wakeWord) {
        resetInactivityCounter();

        if (handleOfflineState()) {
            return;
        }

        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
            sendBytes(InstructionConstants.commandStatusQuery);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
            sendBytes(InstructionConstants.commandPlayOne);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE) {
            sendBytes(InstructionConstants.commandStatusQuery);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP && btManager != null) {
            btManager.startRecord();
        } else {
            if (console != null) {
                console.clearBuffer();
                console.setRecognize(true);
            }

            if (wakeWord) {
                Initiator initiator = new Initiator();
                initiator.setType("WAKEWORD");
                Initiator.InitiatorPayload payload = new Initiator.InitiatorPayload();
                initiator.setPayload(payload);
                getSpeechSender().setInitiator(initiator);
            }

            sendAudioRequest();
        }
    }

    /**
     * Big-endian: 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        for (int i = 0; i < 4; i++) {
            int offset = (src.length - 1 - i) * 8;
            src[i] = (byte) ((value >> offset) & 0xFF);
        }
        return src;
    }

    public void startLinstening() {
        System.out.println(System.currentTimeMillis());
    }

    /**
     * The stream type is fixed when the player is first built: voice call for HFP and HFP_BLE,
     * music otherwise. A later protocol change does not alter it.
     */
    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
        return mediaPlayer;
    }

    /**
     * reset returns MediaPlayer to the idle state that setDataSource requires, and prepare is
     * synchronous, so the descriptor can be closed before start. true plays the talk-start prompt,
     * false the not-logged-in prompt; an IOException is only printed.
     */
    private void playPrompt(boolean isStart) {
        getMediaPlayer().stop();
        getMediaPlayer().reset();

        try {
            AssetFileDescriptor afd = null;

            if (isStart) {
                afd = context.getResources().openRawResourceFd(R.raw.talk_start_t);
            } else {
                afd = context.getResources().openRawResourceFd(R.raw.no_login);
            }

            if (afd != null) {
                getMediaPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                getMediaPlayer().prepare();

                afd.close();

                getMediaPlayer().start();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Blocks the calling thread for one second between stopping the previous stream and replaying
     * the prompt.
     */
    public void playLostConnect() {
        soundPool.stop(lostConnectStreamId);
        SystemClock.sleep(1000);
        lostConnectStreamId = playSound(lostConnectSoundId);
    }

    /**
     * Returns true when recognition must not start: the account is not logged in, or the network
     * state is 0. The previous stream of the same prompt is stopped first, so repeated presses do not
     * stack it.
     */
    private boolean handleOfflineState() {
        if (account.getState() == LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN) {
            soundPool.stop(noLoginStreamId);
            noLoginStreamId = playSound(noLoginSoundId);

            return true;
        }

        if (downchannelService != null && downchannelService.getNetworkState() == 0) {
            soundPool.stop(lostConnectStreamId);
            lostConnectStreamId = playSound(lostConnectSoundId);

            return true;
        }

        return false;
    }

    /**
     * A call while a request is sending cancels it instead, so the same press starts and stops.
     * The lock covers only this check and the scheduling; the request is set up later on the data
     * executor, after the account validates.
     */
    public synchronized void sendAudioRequest() {
        if (getSpeechSender().isCallSending()) {
            cancelAudioRequest(false);
            player.muteSpeak();
            player.cancelMessage(567);
            if (uiHandler.hasMessages(8)) {
                uiHandler.removeMessages(8);
            }
        } else {
            ThreadPoolUtil.getInstance().getDataExecutor().execute(new Runnable() {
                public void run() {
                    if (getAVSListeners() != null) {
                        account.validateAccount(new AvsAccountStateCallback() {
                            public void onAccountValid(String token) {
                                player.cancelMessage(567);
                                // Both stop flags and the frame buffer are reset before streaming
                                // starts; audioRequestBody's loop would end at once on a flag left
                                // over from the previous request.
                                setReceivedStopCapture(false);
                                recognizeTimedOut = false;

                                bufferedBytes = 0;

                                pendingAudioPackets.clear();

                                String profile = "NEAR_FIELD";

                                if (opusClosed) {
                                    StorageUtils.deleteFile("closeOpus.raw");
                                    StorageUtils.writeText("closeOpus.txt");
                                } else {
                                    StorageUtils.deleteFile("openOpus.raw");
                                    StorageUtils.writeText("openOpus.txt");
                                }

                                // BLE and SPP reuse one deviceRecorder, cleared for each request.
                                // Other transports play the talk-start prompt, and all but
                                // TRULYHANDSFREE get a fresh LocalAudioRecorder, stopped and then
                                // started.
                                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                                    if (deviceRecorder == null) {
                                        deviceRecorder = new DeviceRecorder(context);
                                    }

                                    deviceRecorder.clear();
                                } else {
                                    playPrompt(true);

                                    if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
                                        // Console audio is sent as FAR_FIELD; every other
                                        // transport uses NEAR_FIELD.
                                        profile = "FAR_FIELD";
                                    } else {
                                        localRecorder = new LocalAudioRecorder(context);

                                        localRecorder.stop();
                                        localRecorder.start();
                                    }
                                }

                                setSpeechState(LpSpeechState.LP_SPEECH_STATE_LISTENING);
                                if (uiHandler.hasMessages(8)) {
                                    uiHandler.removeMessages(8);
                                }
                                // Arms the 8-second timeout; any earlier pending one is removed
                                // first so at most one is queued.
                                uiHandler.sendEmptyMessageDelayed(8, 8000);

                                if (debugListener!=null) {
                                    debugListener.recognizeAVS();
                                }

                                // The body passed here is audioRequestBody, whose writeTo streams
                                // the recorded audio for this request.
                                getSpeechSender().sendAudio(getEventsUrl(), token, audioRequestBody, profile);
                            }

                            // HFP plays the not-logged-in prompt through MediaPlayer on the
                            // voice-call stream; other transports use SoundPool, stopping the
                            // previous prompt first.
                            public void onAccountNotLogin() {
                                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
                                    playPrompt(false);
                                } else {
                                    soundPool.stop(noLoginStreamId);
                                    noLoginStreamId = playSound(noLoginSoundId);
                                }
                            }

                            public void onFailure(Exception exception) {
                                exception.printStackTrace();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The cancel happens only after the account validates; when not logged in nothing is cancelled
     * and only a log line is written.
     */
    private synchronized void cancelAudioRequest(boolean isUserCancelled) {
        ThreadPoolUtil.getInstance().getCachedPool().execute(new Runnable() {
            public void run() {
                account.validateAccount(new AvsAccountStateCallback() {
                    public void onAccountValid(String token) {
                        getSpeechSender().cancel(isUserCancelled);
                    }

                    public void onAccountNotLogin() {
                        Log.i("AVS_TAG", "LPAVSManager : cancelAudioRequest 未登录...");
                    }

                    public void onFailure(Exception exception) {
                        exception.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * The only caller that marks the cancel as user-initiated.
     */
    public void stopRecognize() {
        cancelAudioRequest(true);
    }

    /**
     * The event is queued and sent through checkEventQueue; callback may be null, as the volume
     * receiver passes.
     */
    public void sendVolumeChangedEvent(long volumeLevel, boolean isMuted,AvsSendEventCallback callback) {
        sendEvent(LPAVSEvent.getVolumeChangedEvent(volumeLevel, isMuted), "",callback);
    }

    public void sendMutedEvent(long volumeLevel, boolean isMuted, AvsSendEventCallback callback) {
        sendEvent(LPAVSEvent.getMuteEvent(volumeLevel, isMuted), "",callback);
    }

    public void sendExpectSpeechTimeoutEvent(AvsSendEventCallback callback) {
        sendEvent(LPAVSEvent.getExpectSpeechTimedOutEvent(), "",callback);
    }


    /**
     * Each call adds one entry and schedules one drain task, so tasks and entries match in number.
     */
    public void sendEvent(String jsonEvent, String jsonContext, AvsSendEventCallback callback) {
        eventQueue.add(new EventQueueEntity(jsonEvent, jsonContext, callback));
        checkEventQueue();
    }

    /**
     * Each task sends at most one entry, the oldest. The empty check and the remove are separate,
     * so another task may take the last entry in between; the catch covers that. If the account is
     * not valid, the entry stays queued until a later task runs.
     */
    public void checkEventQueue() {
        ThreadPoolUtil.getInstance().getNetExecutor().execute(new Runnable() {
            public void run() {
                if (eventQueue.size() == 0)
                    return;

                account.validateAccount(new AvsAccountStateCallback() {
                    @Override
                    public void onAccountValid(String token) {
                        EventQueueEntity e;

                        try {
                            e = eventQueue.remove(0);
                        } catch (IndexOutOfBoundsException exception) {
                            return;
                        }

                        getGenericSender().sendEvent(getEventsUrl(), token, e);
                    }

                    @Override
                    public void onFailure(Exception exception) {

                    }

                    @Override
                    public void onAccountNotLogin() {

                    }
                });
            }
        });
    }

    private String getEndpointUrl() {
        return endpointUrl;
    }

    /**
     * With endpoint E and API version V, the URLs are E/ping, E/V/events and E/V/directives.
     */
    String getPingUrl() {
        return getEndpointUrl() + "/ping";
    }

    private String getEventsUrl() {
        return getEndpointUrl() + "/" + context.getString(R.string.alexa_api_version) + "/events";
    }

    String getDirectivesUrl() {
        return getEndpointUrl() + "/" + context.getString(R.string.alexa_api_version) + "/directives";
    }

    /**
     * On the HFP start callback, opens the request and then tells listeners to switch to recording
     * mode.
     */
    @Override
    public void onHfpStart() {
        sendAudioRequest();

        for (AVSListener l : avsListeners) {
            l.lpAvsRecorderModeRecord();
        }
    }

    /**
     * Plays the talk-stop sound unless the request already completed, then tells listeners to
     * switch to playback mode.
     */
    @Override
    public void onHfpStop() {
        if (!getSpeechSender().isCompleted())
            playSound(talkStopSoundId);

        for (AVSListener l : avsListeners) {
            l.lpAvsRecorderModePlayback();
        }
    }

    /**
     * Wake-word detection opens a request with the WAKEWORD initiator.
     */
    @Override
    public void onRecognize() {
        startWakeWordRecognize(true);
    }

    @Override
    public void onForeground() {
        Log.i("AVS_TAG", "App Foreground");
        refreshAppState();
    }

    @Override
    public void onBackground() {
        Log.i("AVS_TAG", "App Background");
        refreshAppState();
    }

    /**
     * Counts up once a second in a loop that never exits. Every 3600 seconds without a reset, the
     * playback offset is stored and an inactivity report is queued: with no talk press for two
     * hours, reports go out at 3600 and 7200.
     */
    private void startInactivityTimer() {
        ThreadPoolUtil.getInstance().getCachedPool().execute(new Runnable() {
            public void run() {
                inactivitySeconds = 0;

                while (true) {
                    inactivitySeconds++;

                    SystemClock.sleep(1000);

                    if (inactivitySeconds != 0 && inactivitySeconds % 3600 == 0) {
                        if (getPlayer() != null) {
                            ContextPool.getInstance().setPlaybackOffset(getPlayer().getMediaCurrentPosition());
                        }

                        sendEvent(LPAVSEvent.getUserInactivityReportEvent(inactivitySeconds), "", null);
                    }
                }
            }
        });
    }

    /**
     * Called on each talk press, status command and recognition start, restarting the hourly
     * report count.
     */
    void resetInactivityCounter() {
        inactivitySeconds = 0;
    }
}
