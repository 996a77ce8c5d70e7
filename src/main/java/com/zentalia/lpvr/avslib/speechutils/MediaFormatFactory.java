/*
 * Enum naming the audio formats AAC, AMR and FLAC, with nothing else.
 */
package com.zentalia.lpvr.avslib.speechutils;

public class MediaFormatFactory {
    public enum Type {
        AAC, AMR, FLAC;
    }
}
