package com.zentalia.linkplaysbc;

/**
 * Decodes the SBC frames an SBC speaker streams, one frame per call, through the native library
 * linkplaysbc (a JNI glue over libsbc). Without that library decode reports 0 and every frame is
 * dropped.
 */
public class SbcDecoder {
    private long handle;

    /**
     * Loads the native library and sets up a decoder. Never throws: the app starts without it.
     */
    public void init() {
        if (handle != 0) {
            return;
        }
        try {
            System.loadLibrary("linkplaysbc");
            handle = nativeInit();
        } catch (Throwable t) {
            System.out.println("SbcDecoder : SBC decoder unavailable: " + t);
        }
    }

    /**
     * Decodes one frame into pcm; returns the bytes of 16-bit PCM written (256 for a 64-byte mono
     * frame of 16 blocks and 8 subbands), or 0 when the frame cannot be decoded.
     */
    public int decode(byte[] frame, short[] pcm) {
        return handle == 0 ? 0 : nativeDecode(handle, frame, pcm);
    }

    private static native long nativeInit();

    private static native int nativeDecode(long handle, byte[] frame, short[] pcm);
}
