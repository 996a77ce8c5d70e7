/*
 * Stand-in for com.score.rahasak.utils.OpusDecoder, a JNI Opus decoder that no registry serves.
 * It has the members the app calls and hands the work on to Concentus, a pure-Java Opus port.
 */
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder {
    private io.github.jaredmdobson.concentus.OpusDecoder decoder;
    private int frameSize;

    /**
     * Sets up the decoder: sample rate in Hz, channel count and samples per channel in a frame.
     */
    public void init(int sampleRate, int channels, int frameSize) {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
            this.frameSize = frameSize;
        } catch (OpusException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Decodes one Opus packet (the whole array) into out; returns the samples per channel, or a
     * negative number when the packet cannot be decoded.
     */
    public int decode(byte[] encoded, short[] out) {
        if (decoder == null) {
            return -1;
        }
        try {
            return decoder.decode(encoded, 0, encoded.length, out, 0, frameSize, false);
        } catch (OpusException e) {
            return -1;
        }
    }
}
