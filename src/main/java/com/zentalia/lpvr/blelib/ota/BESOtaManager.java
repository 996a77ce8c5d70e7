/*
 * Runs a firmware upgrade over an SPP link as a message-driven state machine on a worker
 * HandlerThread. onOtaCanUpgrade sends a 0x80 'BEST' file-info frame and arms a 5 s timeout. If
 * the device replies 0x81 'BEST' first, a 92-byte config goes out as 0x86 frames. A 0x87 reply
 * with 0x01 then loads the file as blocks of 0x85 data frames, each closed by a 0x82 CRC frame,
 * ending with a 0x88 frame. If the timeout fires first, the old profile of 256-byte packets with
 * 16-byte headers is sent instead. onDataReceived turns device replies into index moves and
 * commands, sharing state, indices and packetData with the worker under stateLock.
 */
package com.zentalia.lpvr.blelib.ota;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.util.ArrayUtil;
import com.zentalia.lpvr.blelib.ota.util.ProfileUtils;
import com.zentalia.lpvr.blelib.spp.SppManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Uses the superclass fields firmwarePath, callback, context, upgrading and upgradeFinished; every
 * byte sent to the device passes through writeData.
 */
public class BESOtaManager extends LPAVSOTAManager {
    private static final String TAG = "BES_OTA_TAG";
    /**
     * These are the same two bytes that writeData writes at the start of every SPP frame.
     */
    protected final static byte[] packetPrefix = new byte[]{(byte) 0xA1, (byte) 0x80};
    /**
     * onDataReceived compares this and the next signature against the whole reply. OK moves to the
     * next block; retry resends the current block from its first frame.
     */
    private static final byte[] ackOkSignature = new byte[]{0x11, 0x22};
    private static final byte[] ackRetrySignature = new byte[]{0x33, 0x44};

    private final String configFileName = "ota_config";
    private HandlerThread workerThread;
    private CmdHandler cmdHandler;
    /**
     * Holds one of the STATE_OTA_* values. The senders read it under stateLock, but startUpgrade
     * and startOtaConfig write it on the worker thread without the lock.
     */
    private volatile int state = STATE_OTA_INIT;
    private long fileSize = 0;
    protected boolean otaStarted = false;

    protected final int maxResendCount = 5;

    protected final int ackTimeoutMillis = 3000;
    /**
     * Indexes the first dimension of packetData: one old-profile packet, or one CRC block in the
     * new profile.
     */
    private int subPacketIndex = 0;
    /**
     * Indexes the frame inside the current block. onDataReceived resets it to 0 whenever a block
     * is acknowledged or must be resent.
     */
    private int segmentIndex = 0;
    /**
     * Laid out as [block][frame][bytes]. Each innermost array is one payload handed to writeData.
     */
    private byte[][][] packetData;

    /**
     * The next 0x86 frame in configData to send. onOtaSuccess, onUpgradeFailed and abortOta reset
     * it to 0.
     */
    private int configPacketIndex = 0;
    private byte[][] configData;

    private static final int MSG_START_OTA = 130;
    private static final int MSG_SEND_NEXT_PACKET = 132;
    /**
     * This and MSG_FILE_INFO_TIME_OUT are message codes for timeoutHandler; all other MSG_ codes
     * go to cmdHandler.
     */
    private static final int MSG_SEND_INFO_TIME_OUT = 2;
    private static final int MSG_FILE_INFO_TIME_OUT = 3;
    private static final int MSG_SEND_FILE_INFO = 133;
    private static final int MSG_START_UPGRADE = 131;
    private int retryCount = 0;
    private static final int MSG_START_OTA_FOR_NEW_PROFILE = 134;
    private static final int MSG_LOAD_FILE_FOR_NEW_PROFILE_BY_SIZE = 137;
    private static final int MSG_START_OTA_CONFIG = 145;
    private int totalPacketCount = 0;
    /**
     * When false (old profile), sendNextPacket waits on written and declares success after the
     * last packet. When true, it relies on device replies to advance.
     */
    private boolean supportNewProfile;
    /**
     * Each successful writeData clears this; sendNextPacket and loadFirmwarePackets set it back.
     */
    private volatile boolean written = true;
    private long writeFailCount = 0;
    private static final int MSG_SEND_NEXT_CONFIG_PACKET = 146;

    private static final int STATE_OTA_INIT = 0;

    private static final int STATE_OTA_START = 2;
    private static final int STATE_OTA_ING = 5;
    private static final int STATE_OTA_FAILED = 6;
    private static final int STATE_OTA_CONFIG = 7;

    private int attemptCount = 0;
    private int failedCount = 0;
    private static final int MSG_LOAD_OTA_CONFIG = 144;
    private Object stateLock = new Object();
    /**
     * Starts at 512 and is replaced by the size in a 0x81 reply. It sets the config frame size and
     * is passed to ProfileUtils for new-profile packets.
     */
    private int payloadSize = 512;
    private static final int MSG_DISCONNECT = 129;
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FILE_INFO_TIME_OUT:
                case MSG_SEND_INFO_TIME_OUT:
                    Log.i(TAG, " BESOtaManager : MSG_SEND_INFO_TIME_OUT|MSG_SEND_INFO_TIME_OUT time out");
                    // arg1 is ignored; only the command in arg2 is posted, with no delay.
                    sendCommand(msg.arg2, 0);
                    break;
            }
        }
    };
    private static final int MSG_SEND_NEXT_PACKET_AFTER_RESEND = 136;


    public BESOtaManager(@NonNull Context context) {
        super(context);
    }


    @Override
    public void onOtaCanUpgrade() {
        super.onOtaCanUpgrade();
        upgrading = true;
        // Must come before sendCommand, which dereferences cmdHandler; cmdHandler is created only
        // in startWorker.
        startWorker();
        // Posted before state changes, but sendFileInfo never checks state, so that order doesn't
        // matter to it.
        sendCommand(MSG_SEND_FILE_INFO, 0);
        state = STATE_OTA_START;
        reportProgress(0); //进度回调给APP
    }

    @Override
    public void stop() {
        // nothing to do at the moment
    }

    private void startWorker() {
        // The previous run's thread ends; its pending commands are dropped with it.
        if (workerThread != null) {
            workerThread.quit();
        }
        // The new handler replaces cmdHandler, so every later sendCommand targets the fresh
        // thread.
        workerThread = new HandlerThread("BESOtaManager");
        workerThread.start();
        cmdHandler = new CmdHandler(workerThread.getLooper());
    }

    /*
     * @Description: 加载升级的文件
     */
    private void loadFirmwarePackets() {
        Log.i(TAG, " BESOtaManager : loadFile");
        // Selecting the old profile makes sendNextPacket gate on written and end the run after the
        // last packet's write.
        supportNewProfile = false;
        // The file info write cleared written and no reply came to set it; the first packet goes.
        written = true;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(firmwarePath);
            // available() gives the file length here. The last 4 bytes are kept out of the
            // payload; loadOtaConfig copies three of them into the config.
            int totalLength = inputStream.available();
            // packet data
            int totalLengthPacket = totalLength - 4;
            // Ceiling division into 256-byte packets. A 1000-byte file gives 996 payload bytes and
            // (996+255)/256 = 4 packets.
            int packetCount = (totalLengthPacket + 256 - 1) / 256;
            packetData = new byte[packetCount][][];
            Log.e(TAG, " BESOtaManager : totalLength: " + totalLength + " packetCount " +
                    packetCount + " packet payload 256");
            int ptr = 0;
            int payloadLength = 256;
            for (int i = 0; i < packetCount; i++) {
                // Only the final packet can be short. In the 996-byte case, ptr is 768, 768+256
                // exceeds 996, and payloadLength becomes 228.
                if (ptr + 256 > totalLengthPacket) {
                    payloadLength = totalLengthPacket - ptr;
                }
                packetData[i] = new byte[1][];//不分包，所以只有第一个子包
                packetData[i][0] = new byte[payloadLength + 16];
                inputStream.read(packetData[i][0], 16, payloadLength);
                // Computed over the payload alone, which sits at offset 16, before any header byte
                // is filled in.
                long checkSum = ArrayUtil.crc32(packetData[i][0], 16, payloadLength);
                //报文头
                packetData[i][0][0] = (byte) 0xBE;
                packetData[i][0][1] = (byte) 0x64;
                packetData[i][0][2] = (byte) packetCount;   //报文总包数
                packetData[i][0][3] = (byte) (packetCount >> 8);
                packetData[i][0][4] = (byte) payloadLength; //当前报文包内容长度
                packetData[i][0][5] = (byte) (payloadLength >> 8);
                packetData[i][0][6] = (byte) (payloadLength >> 16);
                packetData[i][0][7] = (byte) (payloadLength >> 24);
                packetData[i][0][8] = (byte) (checkSum);    //Payload的CRC32
                packetData[i][0][9] = (byte) (checkSum >> 8);
                packetData[i][0][10] = (byte) (checkSum >> 16);
                packetData[i][0][11] = (byte) (checkSum >> 24);
                packetData[i][0][12] = (byte) i;  //报文包序号
                packetData[i][0][13] = (byte) (i >> 8);
                packetData[i][0][14] = 0;
                // Byte 14 is zeroed first, so this byte is the bitwise complement of
                // ArrayUtil.checkSum over header bytes 0–14.
                packetData[i][0][15] = (byte) ~ArrayUtil.checkSum(packetData[i][0], 15);

                //下一包报文内容
                ptr += payloadLength;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            packetData = null;
        } catch (IOException e) {
            e.printStackTrace();
            packetData = null;
        } catch (Exception e) {
            // Unlike the two catches above, this one leaves packetData as it stood, so the check
            // below follows whatever it held.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (packetData == null) {
            // Only logs: no callback fires and state stays as it was.
            onFileLoadFailed();
        } else {
            onFileLoaded();
        }
    }

    private void onFileLoadFailed() {
        Log.i(TAG, " BESOtaManager : onLoadFileFailed");
    }

    private void onFileLoaded() {
        Log.i(TAG, " BESOtaManager : onLoadFileSuccessfully");
        // Posted rather than called directly, so startUpgrade runs as its own step on the worker
        // queue.
        sendCommand(MSG_START_UPGRADE, 0);
    }

    private void sendCommand(int cmd, long delay) {
        // Removing pending copies first keeps at most one queued message per code. A zero-delay
        // post after an ack replaces, for example, a 40 ms resend still waiting.
        cmdHandler.removeMessages(cmd);
        if (delay == 0) {
            cmdHandler.sendEmptyMessage(cmd);
        } else {
            cmdHandler.sendEmptyMessageDelayed(cmd, delay);
        }
    }

    /**
     * Returns false unless the BT manager is an SppManager. Success is only whether sendPacket
     * accepted the frame, not whether the device has answered.
     */
    private boolean writeData(byte[] buffer) {
        boolean result = false;
        if (LPAVSManager.getInstance(context) == null ||
                LPAVSManager.getInstance(context).getBtManager() == null) {
            return result;
        } else {
            if (LPAVSManager.getInstance(context).getBtManager() instanceof SppManager) {
                byte[] frame = new byte[buffer.length + 4];
                frame[0] = (byte) 0xA1;
                frame[1] = (byte) 0x80;
                // intToBytes is big-endian, so index 3 is the low byte. The length goes out as a
                // little-endian 16-bit value: a 300-byte buffer (0x012C) gives A1 80 2C 01.
                frame[2] = intToBytes(buffer.length)[3];
                frame[3] = intToBytes(buffer.length)[2];
                System.arraycopy(buffer, 0, frame, 4, buffer.length);
                result = ((SppManager) LPAVSManager.getInstance(context).getBtManager()).sendPacket(frame, 0, false);
                if (result) {
                    written = false;
                } else {
                    // Failed writes are counted here and nowhere read in this class; retrying is
                    // left to the caller.
                    writeFailCount++;
                }
                return result;
            }
            return result;
        }
    }

    /**
     * Big-endian split: 88 becomes 00 00 00 58 and 300 becomes 00 00 01 2C.
     */
    private static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (n >> (24 - i * 8));
        }
        return b;
    }

    private void sendNextPacket() {
        synchronized (stateLock) {
            // Quietly does nothing outside STATE_OTA_ING, so timers and retries left over from a
            // finished or failed run send nothing.
            if (state != STATE_OTA_ING || packetData == null) {
                Log.i(TAG, " BESOtaManager : otaNext  -> mState != STATE_OTA_ING || mOtaData == null ");
                return;
            }
            // Once every block has been acknowledged, the index is past the end and no further
            // frame goes out.
            if (subPacketIndex >= packetData.length) {
                Log.i(TAG, " BESOtaManager : otaNext -> mState != STATE_OTA_ING || mOtaData == null ");
                return;
            }
            Log.i(TAG, " BESOtaManager : otaNext totalPacketCount = " + totalPacketCount + " ; "
                    + "subCount " + subPacketIndex + "; " + segmentIndex + "; " + packetData[subPacketIndex].length);

            // Old-profile gate: a frame goes out only while written is true. Every successful
            // write clears written, and the code below sets it back.
            if (!supportNewProfile && !written) {
                Log.i(TAG, " BESOtaManager : otaNext  -> (mSupportNewOtaProfile || mWritten) is false  " + supportNewProfile + " ;" + written);
                return;
            }

            // When segmentIndex equals the block's frame count, the whole block is out. The method
            // then waits for a reply to reset segmentIndex and move subPacketIndex.
            if (segmentIndex < packetData[subPacketIndex].length) {
                boolean writeResult = writeData(packetData[subPacketIndex][segmentIndex]);
                if (writeResult) {
                    // The old profile ends as soon as the last packet's write is accepted, without
                    // waiting for any ack.
                    if (!supportNewProfile && (subPacketIndex == packetData.length - 1)) {
                        // for old profile ltp
                        // reset state
                        onOtaSuccess();
                        return;
                    }

                    segmentIndex++;
                    written = true;
                    // Posts only while still in STATE_OTA_ING. After a block's last frame, this
                    // post finds segmentIndex at the end and sends nothing.
                    scheduleNextPacket(10);

                    // Only one timeout is kept pending. After a block's final frame, such as its
                    // 0x82 CRC frame, 30 s with no reply disconnects the device. Between frames,
                    // 10 s with no progress reposts the send.
                    if (segmentIndex == packetData[subPacketIndex].length) {
                        cancelTimeout();
                        scheduleTimeout(0, MSG_DISCONNECT, 30000); // 30s
                    } else {
                        cancelTimeout();
                        scheduleTimeout(0, MSG_SEND_NEXT_PACKET_AFTER_RESEND, 10000); // 10s
                    }
                } else {
                    Log.i(TAG, " BESOtaManager : otaNext write failed , try to resend");
                    // segmentIndex hasn't moved, so the same frame is written again 40 ms later.
                    sendCommand(MSG_SEND_NEXT_PACKET, 40);
                }
            }
        }
    }

    /**
     * Resets indices and state so another run can start from STATE_OTA_INIT. Clearing
     * upgrading suppresses any failure callback that follows.
     */
    private void onOtaSuccess() {
        Log.i(TAG, " BESOtaManager : onOtaOver");
        attemptCount = attemptCount + 1;
        reportProgress(100);
        subPacketIndex = 0;
        segmentIndex = 0;
        configPacketIndex = 0;
        state = STATE_OTA_INIT;
        // Unlike the failure paths, this sets the superclass's upgradeFinished flag.
        upgradeFinished = true;
        upgrading = false;
        if (callback != null) {
            callback.lpavsOTAUpgradeSuccess();
        }
    }

    /**
     * Every timeout from scheduleTimeout uses this code, so all of them are dropped.
     */
    private void cancelTimeout() {
        Log.i(TAG, " BESOtaManager : removeTimeout");
        timeoutHandler.removeMessages(MSG_SEND_INFO_TIME_OUT);
    }

    /**
     * info goes into arg1, which timeoutHandler never reads. Repeated calls stack timeouts,
     * because sendMessageDelayed doesn't replace pending messages.
     */
    private void scheduleTimeout(int info, int cmd, long delay) {
        Log.i(TAG, " BESOtaManager : sendTimeout info " + info +
                " ; cmd " + cmd + " ; millis " + delay);
        Message obtain = timeoutHandler.obtainMessage(MSG_SEND_INFO_TIME_OUT);
        obtain.arg1 = info;
        obtain.arg2 = cmd;
        timeoutHandler.sendMessageDelayed(obtain, delay);
    }

    private void startUpgrade() {
        Log.i(TAG, " BESOtaManager : startOta " + supportNewProfile);
        // Set before the post so that sendNextPacket's state check passes when the message runs.
        state = STATE_OTA_ING;
        sendCommand(MSG_SEND_NEXT_PACKET, 0);
    }

    /**
     * Runs on the caller's thread and holds stateLock for every branch. The exact two-byte acks
     * are tested first; longer replies are told apart by their first byte.
     */
    public void onDataReceived(byte[] data) {
        if (data == null || data.length < 2) {
            Log.i(TAG, " BESOtaManager : onReceive data too short");
            return;
        }
        Log.i(TAG, " BESOtaManager : onReceive data = " + ArrayUtil.toHexString(data));
        synchronized (stateLock) {
            Log.e(TAG, " BESOtaManager : onReceive " + ArrayUtil.toHexString(data));
            // Advances to the next block. With 101 entries (100 CRC blocks plus the 0x88 one),
            // moving to index 50 reports 50*100/101 = 49.
            if (ArrayUtil.isEqual(ackOkSignature, data)) {
                // ack OK
                cancelTimeout();
                segmentIndex = 0;
                subPacketIndex++;
                reportProgress(subPacketIndex * 100 / packetData.length);
                sendCommand(MSG_SEND_NEXT_PACKET, 0);

            } else if (ArrayUtil.isEqual(ackRetrySignature, data)) {
                // ack
                cancelTimeout();
                segmentIndex = 0;
                sendCommand(MSG_SEND_NEXT_PACKET, 0);
            } else if (data.length >= 11 && ArrayUtil.startsWith(data, new byte[]{(byte) 0x81, 'B', 'E', 'S', 'T'})) {
                // cancelTimeout clears only MSG_SEND_INFO_TIME_OUT, so the 5 s fallback armed in
                // sendFileInfo under MSG_FILE_INFO_TIME_OUT has to be removed here, or the
                // old-profile load would start anyway.
                timeoutHandler.removeMessages(MSG_FILE_INFO_TIME_OUT);
                // The remaining fields are little-endian pairs: software version in bytes 5–6,
                // hardware version in 7–8, payload size in 9–10. For example, 00 02 in bytes 9–10
                // gives 512.
                int sw = data[5] & 0xFF | (data[6] & 0xFF) << 8;
                int hw = data[7] & 0xFF | (data[8] & 0xFF) << 8;
                Log.e(TAG, " BESOtaManager : softwareVersion " + Integer.toHexString(sw) + "; hardwareVersion " + Integer.toHexString(hw));
                int reportedPayloadSize = data[9] & 0xFF | (data[10] & 0xFF) << 8;
                // Values 0 and 1 keep the previous size; 2 or more keeps realMtu in loadOtaConfig
                // at 1 or above, so its division is defined.
                if (reportedPayloadSize > 1) {
                    payloadSize = reportedPayloadSize;
                }
                sendCommand(MSG_LOAD_OTA_CONFIG, 0);

            } else if ((data[0] & 0xFF) == 0x83) {
                if (data.length == 4 && (data[2] & 0xFF) == 0x84) {
                    cancelTimeout();
                    if ((data[3] & 0xFF) == 0x01) {
                        onOtaSuccess();
                        sendCommand(MSG_DISCONNECT, 0);
                    } else if ((data[3] & 0xFF) == 0x00) {
                        onUpgradeFailed();
                        sendCommand(MSG_DISCONNECT, 0);
                    }
                    // Any other final value in byte 3 leaves the run going and only rewinds the
                    // frame index.
                    segmentIndex = 0;
                } else {
                    cancelTimeout();
                    if ((data[1] & 0xFF) == 0x01) {
                        subPacketIndex++;
                        reportProgress(subPacketIndex * 100 / packetData.length);
                    } else if ((data[1] & 0xFF) == 0x00) {
                        reportProgress(subPacketIndex * 100 / packetData.length);
                    }
                    segmentIndex = 0;
                    Log.e("test", "befor time " + System.currentTimeMillis());
                    sendCommand(MSG_SEND_NEXT_PACKET, 0);
                }
            } else if ((data[0] & 0xFF) == 0x84) {
                cancelTimeout();
                if ((data[1] & 0xFF) == 0x01) {
                    onOtaSuccess();
                    sendCommand(MSG_DISCONNECT, 0);
                } else if ((data[1] & 0xFF) == 0x00 || (data[1] & 0xFF) == 0x04) {
                    onUpgradeFailed();
                    sendCommand(MSG_DISCONNECT, 0);
                }
                segmentIndex = 0;

            } else if ((data[0] & 0xFF) == 0x87) {
                cancelTimeout();
                if ((data[1] & 0xFF) == 0x01) {
                    sendCommand(MSG_START_OTA_FOR_NEW_PROFILE, 0);
                } else {
                    abortOta();
                    sendCommand(MSG_DISCONNECT, 0);
                }

            }
        }
    }

    private void reportProgress(int progress) {
        // Progress arrives as 0–100 and is passed on as a fraction: 49 becomes 0.49.
        System.out.println(progress / 100f);
        if (callback != null)
            callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, progress / 100f);
    }

    private void scheduleNextPacket(long delayInMillis) {
        // Chooses the data or config send by state. In any other state nothing is posted, so the
        // 10 ms chain stops on its own.
        synchronized (stateLock) {
            if (state == STATE_OTA_ING) {
                sendCommand(MSG_SEND_NEXT_PACKET, delayInMillis);
            } else if (state == STATE_OTA_CONFIG) {
                sendCommand(MSG_SEND_NEXT_CONFIG_PACKET, delayInMillis);
            }
        }
    }

    public void onUpgradeFailed() {
        Log.i(TAG, " BESOtaManager : onOtaFailed");
        attemptCount = attemptCount + 1;
        failedCount = failedCount + 1;
        retryCount = 0;
        subPacketIndex = 0;
        segmentIndex = 0;
        configPacketIndex = 0;
        // STATE_OTA_FAILED makes sendNextPacket and sendNextConfigPacket return early, so queued
        // sends go nowhere.
        state = STATE_OTA_FAILED;
        // Only a running upgrade fails: the link also drops without one, and after success.
        if (callback != null && upgrading) {
            callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
        }
        upgrading = false;
    }

    /**
     * Unlike onUpgradeFailed, this reports failure even when upgrading is already false, and it
     * leaves the data indices alone.
     */
    private void abortOta() {
        this.configData = null;
        configPacketIndex = 0;
        state = STATE_OTA_INIT;
        upgrading = false;
        if (callback != null) {
            callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
        }
    }

    private void sendFileInfo() {
        Log.i(TAG, " BESOtaManager : sendFileInfo MSG_SEND_INFO_TIME_OUT");
        FileInputStream inputStream = null;
        try {
            // The same file is reopened by every loader, so firmwarePath must stay readable for
            // the whole run.
            inputStream = new FileInputStream(firmwarePath);
            int totalLength = inputStream.available();
            fileSize = totalLength;
            int totalLengthPacket = totalLength - 4;
            byte[] data = new byte[totalLengthPacket];
            inputStream.read(data, 0, totalLengthPacket);
            // CRC of the payload that the loaders send: the whole file except its last 4 bytes.
            long crc = ArrayUtil.crc32(data, 0, totalLengthPacket);
            Message obtain = timeoutHandler.obtainMessage(MSG_FILE_INFO_TIME_OUT);
            obtain.arg1 = 0;
            obtain.arg2 = MSG_START_OTA;
            // Armed before the write, and writeData's result is ignored. If no 0x81 reply removes
            // it, MSG_START_OTA runs after 5 s whether or not the frame went out.
            timeoutHandler.sendMessageDelayed(obtain, 5000);
            // 13 bytes: 0x80, 'BEST', then payload length and CRC32, both little-endian. A
            // 996-byte payload gives E4 03 00 00 as its length.
            byte[] fileInfo = new byte[]{(byte) 0x80, 'B', 'E', 'S', 'T',
                    (byte) totalLengthPacket, (byte) (totalLengthPacket >> 8), (byte) (totalLengthPacket >> 16), (byte) (totalLengthPacket >> 24),
                    (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >> 24)};

            writeData(fileInfo);
        } catch (Exception e) {
            e.printStackTrace();
            // No file info, and so no fallback: the upgrade fails here.
            onUpgradeFailed();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the 92-byte config from the file's tail, then cuts it into 0x86 frames that fit the
     * device's payload size.
     */
    private void loadOtaConfig() {
        Log.i(TAG, " BESOtaManager : loadOtaConfig");
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(firmwarePath);
            int totalLength = inputStream.available();
            byte[] fileData = new byte[totalLength];
            inputStream.read(fileData, 0, totalLength);

            // Bytes 7 and 9–87 are never written and stay zero.
            int configLength = 92;
            int upgradeType = 1;
            byte[] configBuffer = new byte[configLength];
            // header: size of the data covered by the crc
            byte[] bytes = intToBytes(configLength - 4);
            // Byte order reversed from intToBytes, so 88 goes out little-endian as 58 00 00 00.
            configBuffer[0] = bytes[3];
            configBuffer[1] = bytes[2];
            configBuffer[2] = bytes[1];
            configBuffer[3] = bytes[0];
            // Copies the first three of the file's final four bytes; the last byte of the file
            // isn't used.
            configBuffer[4] = fileData[totalLength - 4];
            configBuffer[5] = fileData[totalLength - 3];
            configBuffer[6] = fileData[totalLength - 2];
            configBuffer[8] = (byte) upgradeType;

            // The CRC covers bytes 0–87 and is written little-endian into the last four.
            long checkSum = ArrayUtil.crc32(configBuffer, 0, configBuffer.length - 4);
            configBuffer[configLength - 4] = (byte) checkSum;
            configBuffer[configLength - 3] = (byte) (checkSum >> 8);
            configBuffer[configLength - 2] = (byte) (checkSum >> 16);
            configBuffer[configLength - 1] = (byte) (checkSum >> 24);

            // split into packets of at most payload size, each prefixed with 0x86
            int realMtu = getPayloadSize() - 1;
            // One byte per frame is kept for the 0x86 marker. At 512, realMtu is 511 and a single
            // 93-byte frame results. At 50, realMtu is 49, giving two frames of 49 and 43 config
            // bytes.
            int splitCount = (configLength + realMtu - 1)
                    / realMtu;
            this.configData = new byte[splitCount][];
            int ptr = 0;
            for (int i = 0; i < splitCount; i++) {
                int payloadLength = realMtu;
                if (ptr + realMtu > configLength) {
                    payloadLength = configLength - ptr;
                }

                this.configData[i] = new byte[payloadLength + 1];
                this.configData[i][0] = (byte) 0x86;
                System.arraycopy(configBuffer, ptr, this.configData[i], 1, payloadLength);
                ptr += payloadLength;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            configData = null;
        } catch (IOException e) {
            e.printStackTrace();
            configData = null;
        } catch (Exception e) {
            // As in loadFirmwarePackets, this path doesn't clear configData, so the check below
            // sees whatever it held.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (configData == null) {
            onOtaConfigLoadFailed();
        } else {
            onOtaConfigLoaded();
        }
    }

    private void onOtaConfigLoadFailed() {
        Log.i(TAG, " BESOtaManager : onLoadOtaConfigFailed");
        // Failure is reported, but no disconnect is posted and state isn't changed.
        upgrading = false;
        if (callback != null) {
            callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
        }
    }

    private void onOtaConfigLoaded() {
        Log.i(TAG, " BESOtaManager : onLoadOtaConfigSuccessfully");
        sendCommand(MSG_START_OTA_CONFIG, 0);
    }

    private void startOtaConfig() {
        Log.i(TAG, " BESOtaManager : startOta " + state);
        // Must precede the post: sendNextConfigPacket returns unless state is STATE_OTA_CONFIG.
        state = STATE_OTA_CONFIG;
        sendCommand(MSG_SEND_NEXT_CONFIG_PACKET, 0);
    }

    private void sendNextConfigPacket() {
        synchronized (stateLock) {
            if (state != STATE_OTA_CONFIG || configData == null) {
                Log.i(TAG, " BESOtaManager : otaConfigNext mState != STATE_OTA_CONFIG || mOtaConfigData == null");
                return;
            }

            // Stops once every frame has gone out, so stray or repeated posts send nothing more.
            if (configPacketIndex == configData.length) {
                Log.i(TAG, " BESOtaManager : otaConfigNext mOtaConfigPacketCount == mOtaConfigData.length");
                return;
            }

            Log.i(TAG, " BESOtaManager : otaConfigNext " + configPacketIndex + "; " + configData.length + " mWritten = " + written);
            boolean result = writeData(configData[configPacketIndex]);
            if (result) {
                configPacketIndex++;
                // The next config packet follows 10 ms later. Nothing is sent after the last one;
                // if a 0x87 reply doesn't cancel this, the device is disconnected after 5 s.
                if (configPacketIndex == configData.length) {
                    // config last packet[s]
                    scheduleTimeout(0, MSG_DISCONNECT, 5000); // 5s
                } else {
                    scheduleNextPacket(10);
                }
            } else {
                Log.i(TAG, " BESOtaManager : otaConfigNext write failed");
                // resend
                sendCommand(MSG_SEND_NEXT_CONFIG_PACKET, 10);
            }
        }
    }

    /*
     * @Description: 加载需要升级的文件
     */
    private void loadNewProfileFirmware() {
        Log.i(TAG, " BESOtaManager : loadFileForNewProfile");
        supportNewProfile = true;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(firmwarePath);
            int dataTotalLength = inputStream.available();
            dataTotalLength = dataTotalLength - 4;

            //获取最大数据包长度
            int packetPayload = ProfileUtils.getPacketPayload(dataTotalLength, getPayloadSize(), false);

            // Stored only for logging. The block layout below is driven by onePercentBytes and
            // packetPayload.
            int totalPacketCount = (dataTotalLength + packetPayload - 1) / packetPayload;
            int onePercentBytes = ProfileUtils.getOnePercentBytes(dataTotalLength);
            int crcBlocks = (dataTotalLength + onePercentBytes - 1) / onePercentBytes;
            this.totalPacketCount = totalPacketCount;
            packetData = new byte[crcBlocks + 1][][]; // extra entry for the final 0x88 packet

            Log.i(TAG, " BESOtaManager : new profile imgeSize: " + dataTotalLength + "; totalPacketCount " + totalPacketCount + "; "
                    + "onePercentBytes " + onePercentBytes + "; crcCount " + crcBlocks);

            int ptrLocal = 0;

            byte[] contentData = new byte[dataTotalLength];
            inputStream.read(contentData, 0, dataTotalLength);

            int ptr = 0;
            for (int i = 0; i < crcBlocks; i++) {
                int sendSum = 0;
                if (packetPayload == 0) {
                    Log.e(TAG, " BESOtaManager : >>");
                }
                // Frames per block, by ceiling division. If ProfileUtils gave 500-byte payloads
                // and 1200-byte blocks for 3000 bytes, crcBlocks is 3 and each full block takes 3
                // frames.
                int sendCount = (onePercentBytes + packetPayload - 1) / packetPayload;
                int blockBytes = onePercentBytes;
                // The last block takes whatever remains. In that example, 3000 − 2400 = 600 bytes
                // need 2 frames.
                if (crcBlocks - 1 == i) {
                    blockBytes = dataTotalLength - ptrLocal;
                    sendCount = (blockBytes + packetPayload - 1) / packetPayload;
                }
                Log.i(TAG, " BESOtaManager : CRC BYTES = " + blockBytes);

                packetData[i] = new byte[sendCount + 1][];
                ptr = ptrLocal;
                for (int j = 0; j < sendCount; j++) {
                    int payloadLength = packetPayload;
                    if (j == sendCount - 1) {
                        // The final frame carries the remainder, or a full payload when the block
                        // divides evenly. For 600 bytes at 500, that is 100.
                        if (blockBytes % packetPayload == 0) {
                            payloadLength = packetPayload;
                        } else {
                            payloadLength = blockBytes % packetPayload;
                        }
                    }
                    packetData[i][j] = new byte[payloadLength + 1];
                    System.arraycopy(contentData, ptr, packetData[i][j], 1, payloadLength);
                    packetData[i][j][0] = (byte) 0x85;
                    ptr += payloadLength;
                    sendSum += payloadLength;
                }

                // The CRC covers exactly the bytes this block's frames carry, from ptrLocal for
                // blockBytes.
                long crc = ArrayUtil.crc32(contentData, ptrLocal, blockBytes);
                // crc[i]
                packetData[i][sendCount] = new byte[]{(byte) 0x82, 'B', 'E', 'S', 'T', (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >> 24)};
                // The next block starts where this block's last frame ended.
                ptrLocal = ptr;
            }
            packetData[crcBlocks] = new byte[1][];
            // Sent like any other block, but no reply handling here treats it as the end. Success
            // or failure comes from a 0x84 result.
            packetData[crcBlocks][0] = new byte[]{(byte) 0x88};

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            packetData = null;
        } catch (IOException e) {
            e.printStackTrace();
            packetData = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (packetData == null) {
            onFileLoadFailed();
        } else {
            onFileLoaded();
        }
    }

    private int getPayloadSize() {
        return payloadSize;
    }


    /**
     * Builds the same 0x85/0x82/0x88 layout as loadNewProfileFirmware. Packet size, packet count
     * and block count all come from ProfileUtils, based on payload length alone.
     */
    private void loadProfileFirmwareBySize() {
        Log.i(TAG, " BESOtaManager : loadFileForNewProfile");
        supportNewProfile = true;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(firmwarePath);
            int dataTotalLength = inputStream.available();
            int realPayload = dataTotalLength - 4;

            //获取最大数据包长度
            int packetPayload = getPayloadSize();
            packetPayload = ProfileUtils.getPacketPayloadBySize(realPayload);
            int packetCount = ProfileUtils.getPacketCountBySize(realPayload);
            int crcBlocks = ProfileUtils.getCrcCountBySize(realPayload);

            packetData = new byte[crcBlocks + 1][][]; // extra entry for the final 0x88 packet
            Log.e(TAG, " BESOtaManager : new profile totalLength: " + dataTotalLength + "; packetTotalCount " +
                    packetCount
                    + "; packet payload " + packetPayload + "; crcCount " + crcBlocks);

            int ptrLocal = 0;
            byte[] contentData = new byte[realPayload];
            inputStream.read(contentData, 0, realPayload);
            int ptr = 0;
            for (int i = 0; i < crcBlocks; i++) {
                // Ceiling boundaries spread packetCount over the blocks. With 10 packets in 3
                // blocks, starts are 0, 4 and 7, giving counts 4, 3 and 3.
                int start = ((int) Math.ceil(1.0 * i / crcBlocks * packetCount));
                int count = ((int) Math.ceil((i + 1) * 1.0 / crcBlocks * packetCount)) - start;
                packetData[i] = new byte[count + 1][];
                ptr = ptrLocal;
                for (int j = 0; j < count; j++) {
                    int payloadLength = packetPayload;
                    // Only the packet reaching the end of the data is cut down to the bytes that
                    // remain.
                    if (ptr + packetPayload > realPayload) {
                        payloadLength = realPayload - ptr;
                    }
                    packetData[i][j] = new byte[payloadLength + 1];
                    System.arraycopy(contentData, ptr, packetData[i][j], 1, payloadLength);
                    packetData[i][j][0] = (byte) 0x85;
                    ptr += payloadLength;
                }

                // Uses ptr − ptrLocal, the bytes actually copied, so the CRC matches the frames
                // even when the last packet is short.
                long crc = ArrayUtil.crc32(contentData, ptrLocal, ptr - ptrLocal);
                // crc[i]
                packetData[i][count] = new byte[]{(byte) 0x82, 'B', 'E', 'S', 'T', (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >> 24)};

                ptrLocal = ptr;
            }
            packetData[crcBlocks] = new byte[1][];
            packetData[crcBlocks][0] = new byte[]{(byte) 0x88};
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            packetData = null;
        } catch (IOException e) {
            e.printStackTrace();
            packetData = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (packetData == null) {
            onFileLoadFailed();
        } else {
            onFileLoaded();
        }
    }

    /**
     * Runs each command on the worker thread, so file loading and writes never block the thread
     * that created the manager.
     */
    public class CmdHandler extends Handler {

        public CmdHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int cmd = msg.what;
            switch (cmd) {
                // ota
                case MSG_START_OTA:
                    loadFirmwarePackets();
                    break;

                case MSG_SEND_FILE_INFO:
                    sendFileInfo();
                    break;

                case MSG_START_UPGRADE:
                    startUpgrade();
                    break;

                case MSG_SEND_NEXT_PACKET:
                    Log.e(TAG, " BESOtaManager : after time " + System.currentTimeMillis());
                    sendNextPacket();
                    break;

                // new profile
                case MSG_START_OTA_FOR_NEW_PROFILE:
                    loadNewProfileFirmware();
                    break;

                case MSG_LOAD_FILE_FOR_NEW_PROFILE_BY_SIZE:
                    loadProfileFirmwareBySize();
                    break;

                // Reposts the send as it stands: it writes whatever frame segmentIndex points at,
                // not the one already sent.
                case MSG_SEND_NEXT_PACKET_AFTER_RESEND:
                    Log.i(TAG, " BESOtaManager : resend the msg");
                    sendCommand(MSG_SEND_NEXT_PACKET, 0);
                    break;

                // config
                case MSG_LOAD_OTA_CONFIG:
                    loadOtaConfig();
                    break;

                case MSG_START_OTA_CONFIG:
                    startOtaConfig();
                    break;

                case MSG_SEND_NEXT_CONFIG_PACKET:
                    sendNextConfigPacket();
                    break;

                case MSG_DISCONNECT:
                    // Reached after a final result, a failed config, or a timeout that carries
                    // this command.
                    LPAVSBTManager btManager = LPAVSManager.getInstance(context).getBtManager();
                    if (btManager != null) {
                        btManager.disconnect();
                    }
                    break;
            }
        }
    }
}
