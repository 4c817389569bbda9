/*
 * Java wrapper around a native mono encoder from opus-jni, whose state lives in native code, with
 * the initialized flag guarding every call. init must succeed before encodePCM or setBitrate do
 * anything; until then they return an empty array or -1. release frees the native encoder and
 * clears the flag, so init can run again.
 */
package com.obberio.cq.audio.jni;

public class OpusEncoder {
    private int application;
    private boolean initialized;
    private int sampleRate;

    private native byte[] nativeEncode(short[] pcm);

    private native int nativeInit(int sampleRate, int channels, int application);

    private native void nativeRelease();

    private native int nativeSetBitrate(int bitrate);

    private native int nativeSetComplexity(int complexity);

    static {
        System.loadLibrary("opus-jni");
    }

    public OpusEncoder() {
        this.initialized = false;
        this.sampleRate = 48000;
        this.application = 2048;
    }

    public int init(int sampleRate, int bitrate, int complexity) {
        if (this.initialized) {
            return -1;
        }
        // Mono encoder
        int ret = nativeInit(sampleRate, 1, this.application);
        // State is recorded and bitrate and complexity are applied only when nativeInit returns 0.
        // Those two setter return codes are not checked. On a nonzero code, initialized stays
        // false and the code is returned, so a later init can retry.
        if (ret == 0) {
            this.sampleRate = sampleRate;
            nativeSetBitrate(bitrate);
            nativeSetComplexity(complexity);
            this.initialized = true;
        }
        return ret;
    }

    public byte[] encodePCM(short[] pcm) {
        if (!this.initialized) {
            // Before init this returns an empty array, not null as OpusDecoder.decode does.
            return new byte[0];
        }
        return nativeEncode(pcm);
    }

    public int setBitrate(int bitrate) {
        if (!this.initialized) {
            return -1;
        }
        return nativeSetBitrate(bitrate);
    }

    public void release() {
        if (this.initialized) {
            nativeRelease();
            this.initialized = false;
        }
    }
}
