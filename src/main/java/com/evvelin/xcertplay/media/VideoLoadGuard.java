package com.evvelin.xcertplay.media;

import kotlin.collections.ArrayDeque;

/** Decoder-load state for one video session: the current frame rate and codec, and the windows counted so far. */
public final class VideoLoadGuard {

    public final boolean sixtyFps;
    public final boolean hevc;
    /**
     * Both queues and all counters start empty or zero; only the frame-rate and codec flags come
     * from the constructor.
     */
    public final ArrayDeque seconds = new ArrayDeque();
    public final ArrayDeque<Long> recent = new ArrayDeque<>();

    public int windows;
    public int pictureSeconds;
    public boolean concluded;

    public VideoLoadGuard(boolean sixtyFps, boolean hevc) {
        this.sixtyFps = sixtyFps;
        this.hevc = hevc;
    }
}
