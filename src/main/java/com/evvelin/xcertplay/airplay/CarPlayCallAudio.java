/*
 * Tracks which call audio streams are active in one shared set: update adds or removes an id,
 * clear empties it, and getRunning reports whether any stream is active. Each method locks the
 * set, so calls from different threads don't interleave.
 */
package com.evvelin.xcertplay.airplay;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class CarPlayCallAudio {
    public static final LinkedHashSet<AudioStreamId> streams = new LinkedHashSet<>();

    public static void update(AudioStreamId id, boolean active) {
        Set<AudioStreamId> set = streams;
        synchronized (set) {
            // Adding an id already present or removing one that is absent leaves the set
            // unchanged.
            if (active) {
                set.add(id);
            } else {
                set.remove(id);
            }
        }
    }

    public static void clear() {
        Set<AudioStreamId> set = streams;
        synchronized (set) {
            set.clear();
        }
    }

    public static boolean getRunning() {
        Collection collection = streams;
        boolean z;
        synchronized (collection) {
            z = !collection.isEmpty();
        }
        return z;
    }
}
