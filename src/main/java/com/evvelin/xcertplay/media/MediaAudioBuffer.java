package com.evvelin.xcertplay.media;

import java.util.List;

import kotlin.collections.ArraysKt;

public abstract class MediaAudioBuffer {
    /**
     * Allowed values; the sanitize fallback of 300 is itself one of them.
     */
    public static final List presets = ArraysKt.asList(new Integer[]{0, 50, 100, 150, 300, 500, 1000});

    // Values that are not one of the presets fall back to 300
    public static int sanitize(int value) {
        return presets.contains(value) ? value : 300;
    }
}
