package com.evvelin.xcertplay.media;

import android.view.Surface;

import com.evvelin.xcertplay.SessionLogFile$$ExternalSyntheticLambda1;

import java.io.Closeable;

import kotlin.SynchronizedLazyImpl;

/**
 * Software H.264 decoding through the native liblegacy_h264 library (FFmpeg).
 * {@link #handle} holds the native decoder instance, or 0 once closed.
 */
public final class SoftwareH264Decoder implements Closeable {
    public static final SynchronizedLazyImpl required$delegate;
    /** Whether liblegacy_h264.so could be loaded. */
    public static final SynchronizedLazyImpl available$delegate;
    public long handle;

    static {
        SessionLogFile$$ExternalSyntheticLambda1 requiredInit = new SessionLogFile$$ExternalSyntheticLambda1(16);
        required$delegate = new SynchronizedLazyImpl(requiredInit);
        SessionLogFile$$ExternalSyntheticLambda1 availableInit = new SessionLogFile$$ExternalSyntheticLambda1(17);
        available$delegate = new SynchronizedLazyImpl(availableInit);
    }

    public SoftwareH264Decoder(byte[] spsPps) {
        // The lazy value is computed once and shared between threads, so later constructions skip
        // the load check.
        if (!(Boolean) available$delegate.getValue()) {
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
