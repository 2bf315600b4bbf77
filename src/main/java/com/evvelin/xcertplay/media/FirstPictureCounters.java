package com.evvelin.xcertplay.media;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Progress markers towards the first picture. They are shared between
 * threads, so the flags are volatile.
 */
public final class FirstPictureCounters {
    /** A surface exists that the decoder can render to. */
    public volatile boolean hasSurface;

    /** Byte count. */
    public final @NotNull AtomicLong bytes = new AtomicLong(0L);

    /** A frame has been decoded. */
    public volatile boolean decoded;

    /** A picture has been rendered. */
    public volatile boolean rendered;
}
