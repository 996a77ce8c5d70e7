/*
 * Wraps a native MP3 decoder. Callers first write encoded bytes with writeBuffer, then decode into
 * short sample arrays, and the integer results come straight from native code.
 */
package com.zentalia.mp3decode;

public class MP3Decoder {

    static {
        // Loads once, when the class is first initialized; a missing library throws
        // UnsatisfiedLinkError.
        System.loadLibrary("mad");
    }

	public MP3Decoder() {
	}

	public void initDecoder() {
		nativeInitDecoder();
	}
	
	public int decodeShorts(short[] sample) {
		return nativeDecodeBytes(sample);
	}
	
    public int writeBuffer(byte[] data){
    	return nativeWriteBuffer(data);
    }

	public boolean reset() {
		return nativeReset();
	}
	
	public native boolean nativeInitDecoder();
	public native boolean nativeReset();
    public native int nativeWriteBuffer(byte[] data);
	public native int nativeDecodeBytes(short[] sample);
}
