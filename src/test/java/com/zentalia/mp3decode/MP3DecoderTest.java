package com.zentalia.mp3decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.InputStream;

public class MP3DecoderTest {
    /**
     * speak.mp3 is 3.78 s of speech at 24 kHz, mono; the encoder adds up to four frames of
     * 576 samples of padding.
     */
    @Test
    public void decodesTheClipIntoItsSamples() throws Exception {
        MP3Decoder decoder = new MP3Decoder();
        decoder.initDecoder();
        short[] pcm = new short[1152];
        long samples = 0;
        double energy = 0;
        try (InputStream in = getClass().getResourceAsStream("/speak.mp3")) {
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
        assertTrue("samples " + samples, samples >= 90789 && samples <= 90789 + 4 * 576);
        assertTrue("speech, not silence", Math.sqrt(energy / samples) > 500);
        assertTrue(decoder.reset());
        assertEquals(0, decoder.decodeShorts(pcm));
    }
}
