package com.evvelin.xcertplay.media;

import android.view.Surface;

import com.evvelin.xcertplay.compat.RealApi;

import java.io.Closeable;

/**
 * Software H.264 decoding through the native liblegacy_h264 library (FFmpeg).
 * {@link #handle} holds the native decoder instance, or 0 once closed.
 */
public final class SoftwareH264Decoder implements Closeable {
    /** Whether only this decoder can play: there is no MediaCodec below API 16. */
    public static final boolean required = RealApi.SDK_INT < 16;
    /** Whether liblegacy_h264.so could be loaded; tried once, when the class is first used. */
    public static final boolean available = loadLibrary();
    public long handle;

    private static boolean loadLibrary() {
        try {
            System.loadLibrary("legacy_h264");
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    public SoftwareH264Decoder(byte[] spsPps) {
        // The load is tried once and shared between threads, so later constructions skip the load
        // check.
        if (!available) {
            throw new IllegalStateException("liblegacy_h264.so could not be loaded");
        }
        long created = nativeCreate(spsPps);
        // Only a positive value counts as a handle. Zero or a negative result is reported in the
        // message, and no object is produced.
        if (created <= 0L) {
            throw new IllegalStateException("FFmpeg h264 decoder init failed: " + created);
        }
        handle = created;
    }

    @Override
    public final void close() {
        // Closing twice is harmless: the second call sees 0 and skips nativeDestroy.
        long handle = this.handle;
        if (handle != 0L) {
            nativeDestroy(handle);
        }
        // Zeroing the field makes live() reject any use after close instead of passing a destroyed
        // handle to native code.
        this.handle = 0L;
    }

    /** Returns the native handle, failing if the decoder was closed. */
    public final long live() {
        long handle = this.handle;
        if (handle == 0L) {
            throw new IllegalStateException("decoder closed");
        }
        return handle;
    }

    public final void setSurface(Surface surface) {
        // live() throws before a closed decoder reaches native code.
        nativeSetSurface(live(), surface);
    }

    private static final native long nativeCreate(byte[] spsPps);

    static final native int nativeDecode(long handle, byte[] annexB, int length);

    private static final native void nativeDestroy(long handle);

    private static final native void nativeSetSurface(long handle, Surface surface);

    static final native void nativeStats(long handle, int[] out);
}
