/*
 * Holds a native decoder handle from the opus-jni library, where 0 means no decoder. init creates
 * a mono decoder once, decode forwards frames while the handle is set, and release frees the
 * handle and resets it to 0, which allows a new init.
 */
package com.obberio.cq.audio.jni;

public class OpusDecoder {
    private long handle = 0;

    private native byte[] nativeDecode(long decoderHandle, byte[] frame, int frameSize, boolean useFec);

    private native long nativeDecoderInit(int sampleRate, int channels);

    private native void nativeDecoderRelease(long decoderHandle);

    static {
        System.loadLibrary("opus-jni");
    }

    public boolean init(int sampleRate) {
        // Refuses a second init while a decoder is live; release must be called first.
        if (this.handle != 0) {
            return false;
        }
        // Mono decoder
        this.handle = nativeDecoderInit(sampleRate, 1);
        return this.handle != 0;
    }

    public byte[] decode(byte[] data, int len, boolean fec) {
        long handle = this.handle;
        // Returns null before init or after release instead of calling native code with a zero
        // handle.
        if (handle == 0) {
            return null;
        }
        return nativeDecode(handle, data, len, fec);
    }

    public void release() {
        long handle = this.handle;
        if (handle != 0) {
            nativeDecoderRelease(handle);
            this.handle = 0L;
        }
    }
}
