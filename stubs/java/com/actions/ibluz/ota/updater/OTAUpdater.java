/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves: the firmware updater. Its protocol with the device is the stand-in's own, carried as
 * custom data (app -> device through OnSendOtaDataListener, device -> app through onReceive):
 *   VERSION_QUERY                                 -> VERSION_REPLY + UTF-8 "version\nmoduleNum"
 *   CHUNK + offset (le32) + up to CHUNK_SIZE bytes -> CHUNK_ACK + status (0 ok, else an error)
 *   FINISH + length (le32) + CRC-32 (le32)         -> FINISH_ACK + status (0 ok, else an error)
 *   REBOOT
 * The next chunk goes out only after the previous one was acknowledged.
 */
package com.actions.ibluz.ota.updater;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class OTAUpdater {
    public static final byte VERSION_QUERY = 0x01, CHUNK = 0x02, FINISH = 0x03, REBOOT = 0x04;
    public static final byte VERSION_REPLY = (byte) 0x81, CHUNK_ACK = (byte) 0x82, FINISH_ACK = (byte) 0x83;
    public static final int CHUNK_SIZE = 160;
    private static final int ERROR_UNKNOWN = 153;
    private OnSendOtaDataListener sender;
    private OnCheckFirmwareListener checkListener;
    private Update update;
    private int sent;

    public OTAUpdater(Context context, OnSendOtaDataListener sender) {
        this.sender = sender;
    }

    public void getFirmWareVersion(OnCheckFirmwareListener listener) {
        checkListener = listener;
        send(new byte[]{VERSION_QUERY});
    }

    public synchronized void startUpdate(Update update) {
        this.update = update;
        sent = 0;
        sendNext();
    }

    /** Stops sending; the device keeps what it has. */
    public synchronized void suspendUpdate() {
        update = null;
    }

    public void confirmUpdateAndReboot() {
        send(new byte[]{REBOOT});
    }

    public synchronized void release() {
        update = null;
        checkListener = null;
        sender = null;
    }

    /** Custom data from the device. */
    public synchronized void onReceive(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        if (data[0] == VERSION_REPLY) {
            String[] parts = new String(data, 1, data.length - 1, StandardCharsets.UTF_8).split("\n", 2);
            if (checkListener != null) {
                if (parts.length == 2) {
                    checkListener.onCheckFWVersionSuccess(parts[0], parts[1]);
                } else {
                    checkListener.onCheckFWVersionError(ERROR_UNKNOWN);
                }
            }
            return;
        }
        Update u = update;
        if (u == null || (data[0] != CHUNK_ACK && data[0] != FINISH_ACK)) {
            return;
        }
        int status = data.length > 1 ? data[1] & 0xFF : ERROR_UNKNOWN;
        if (status != 0) {
            update = null;
            u.listener.onUpdateError(status);
        } else if (data[0] == CHUNK_ACK) {
            sent = Math.min(u.firmware.length, sent + CHUNK_SIZE);
            u.listener.onUpdateProgress(sent, u.firmware.length);
            sendNext();
        } else {
            update = null;
            u.listener.onUpdateComplete();
        }
    }

    private void sendNext() {
        byte[] fw = update.firmware;
        if (sent < fw.length) {
            int n = Math.min(CHUNK_SIZE, fw.length - sent);
            byte[] frame = new byte[5 + n];
            frame[0] = CHUNK;
            putInt(frame, 1, sent);
            System.arraycopy(fw, sent, frame, 5, n);
            send(frame);
        } else {
            CRC32 crc = new CRC32();
            crc.update(fw);
            byte[] frame = new byte[9];
            frame[0] = FINISH;
            putInt(frame, 1, fw.length);
            putInt(frame, 5, (int) crc.getValue());
            send(frame);
        }
    }

    private void send(byte[] data) {
        OnSendOtaDataListener s = sender;
        if (s != null) {
            s.onSend(data);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
