/*
 * Holds a lookup table from single-bit PCM format values (powers of two from 4 to 32768) to a
 * sample rate and channel count pair.
 */
package com.evvelin.xcertplay.airplay;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * The table is typed as Object, so readers must cast it to a Map before lookup.
 */
public abstract class AudioStreamCodec {
        // PCM format flag -> (sample rate, channel count)
        public static final Object PCM_FORMAT = MapsKt.mapOf(new Pair(4L, new Pair(8000, 1)), new Pair(8L, new Pair(8000, 2)), new Pair(16L, new Pair(16000, 1)), new Pair(32L, new Pair(16000, 2)), new Pair(64L, new Pair(24000, 1)), new Pair(128L, new Pair(24000, 2)), new Pair(256L, new Pair(32000, 1)), new Pair(512L, new Pair(32000, 2)), new Pair(1024L, new Pair(44100, 1)), new Pair(2048L, new Pair(44100, 2)), new Pair(16384L, new Pair(48000, 1)), new Pair(32768L, new Pair(48000, 2)));
    }
