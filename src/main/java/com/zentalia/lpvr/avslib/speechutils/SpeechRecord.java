package com.zentalia.lpvr.avslib.speechutils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * AudioRecord subclass read by the base recorder's loop: 16 kHz mono 16-bit PCM from the voice
 * recognition source, with the hardware's minimum buffer.
 */
public class SpeechRecord extends AudioRecord {

    protected SpeechRecord() {
        super(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
    }

}
