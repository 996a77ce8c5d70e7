/*
 * Buffers recorded bytes pushed in by the caller in a 480000-byte array, which is 15 s at 32000
 * bytes per second. drain hands out only the bytes written since the last drain and feeds the
 * whole filled part to the volume display. Every chunk is also passed to StorageUtils. clear
 * empties the buffer and resets both positions and the display.
 */
package com.zentalia.lpvr.avslib.speechutils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.speechutils.utils.VolumeWaveUtil;
import com.zentalia.lpvr.avslib.utility.StorageUtils;

public class DeviceRecorder {
    private final int bytesPerSecond;
    private byte[] buffer;
    private int writePos;
    private int readPos;
    private Context context;

    public DeviceRecorder(@NonNull Context context) {
        this.context = context;
        buffer = new byte[480000];
        bytesPerSecond = 32000;
    }

    public void write(byte[] data) {
        int size = data.length;
        // skip buffering on overflow
        if ((buffer.length - writePos) >= size) {
            System.arraycopy(data, 0, buffer, writePos, size);
            writePos = writePos + size;
        }
        StorageUtils.writeBytes(data);
    }

    /**
     * For example, writes of 640 and 320 bytes make the next drain return 960 bytes and a second
     * drain return an empty array.
     */
    public synchronized byte[] drain() {
        int pos = readPos;
        byte[] copyTo = copyFrom(pos);
        pos += copyTo.length;
        readPos = pos;
        VolumeWaveUtil.feedAudio(writePos, buffer, LPAVSManager.getInstance(context).getAVSListeners());
        return copyTo;
    }

    private byte[] copyFrom(int pos) {
        byte[] dest = new byte[writePos - pos];
        System.arraycopy(buffer, pos, dest, 0, dest.length);
        return dest;
    }

    public void clear() {
        if(buffer != null){
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0;
            }
        }
        writePos = 0;
        readPos = 0;
        VolumeWaveUtil.reset();
    }
}
