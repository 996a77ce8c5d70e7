package com.zentalia.lpvr.avslib.speechutils;

import android.media.AudioRecord;

/**
 * AudioRecord subclass read by the base recorder's loop; constructed with 0L passed to super.
 */
public class SpeechRecord extends AudioRecord {

    protected SpeechRecord() {
        super(0L);
    }

}
