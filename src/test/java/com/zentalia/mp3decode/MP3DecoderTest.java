package com.zentalia.mp3decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

public class MP3DecoderTest {
    /**
     * speak.mp3 is 3.78 s of speech at 24 kHz, mono, in 160 frames of 576 samples; the caller
     * ends the stream with the 8 guard bytes libmad needs after the last frame.
     */
    @Test
    public void decodesTheClipIntoItsSamples() throws Exception {
        MP3Decoder decoder = new MP3Decoder();
        decoder.initDecoder();
        short[] pcm = new short[1152];
        long samples = 0;
        double energy = 0;
        // the clip, then the guard bytes its caller writes once the MP3 is whole
        try (InputStream in = new SequenceInputStream(getClass().getResourceAsStream("/speak.mp3"), new ByteArrayInputStream(new byte[8]))) {
            byte[] chunk = new byte[1000];
            for (int n; (n = in.read(chunk)) > 0; ) {
                byte[] data = new byte[n];
                System.arraycopy(chunk, 0, data, 0, n);
                assertEquals(n, decoder.writeBuffer(data));
                for (int got; (got = decoder.decodeShorts(pcm)) > 0; ) {
                    samples += got;
                    for (int i = 0; i < got; i++) {
                        energy += (double) pcm[i] * pcm[i];
                    }
                }
            }
        }
        assertEquals(160 * 576, samples);
        assertTrue("speech, not silence", Math.sqrt(energy / samples) > 500);
        assertTrue(decoder.reset());
        assertEquals(0, decoder.decodeShorts(pcm));
    }
}
