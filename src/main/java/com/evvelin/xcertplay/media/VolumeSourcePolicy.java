package com.evvelin.xcertplay.media;

/** Learns which source carries volume changes, ignoring bursts that mix sources or follow a native event. */
public final class VolumeSourcePolicy {
    private static final long LEARN_MS = 5000L;
    private static final long NATIVE_TAIL_MS = 1200L;
    static final long BURST_MS = 350L;
    /**
     * -1 means no burst is open, so sources are expected to be non-negative.
     */
    private int pending = -1;
    private int index;
    private int maximum;
    private int learned = -1;
    private int previous = -1;
    private int previousIndex;
    private long previousAt;
    private boolean changed;
    private boolean mixed;
    private long nativeUntil;

    // Forgets the learned source, the source history and any pending burst.
    void reset() {
        learned = -1;
        previous = -1;
        pending = -1;
        // Index and maximum are left as they are, so gain keeps the last level after a reset.
        nativeUntil = 0L;
    }

    // After a native event, offers are ignored for NATIVE_TAIL_MS.
    void nativeEvent(long now) {
        reset();
        nativeUntil = now + NATIVE_TAIL_MS;
    }

    boolean offer(int source, int value, int ceiling, long now) {
        if (now < nativeUntil) return false;
        // The first offer only opens the burst; a later offer from the same source with a new
        // value marks it changed.
        boolean opened = pending < 0;
        if (opened) {
            pending = source;
            changed = false;
            mixed = false;
        }
        else if (pending != source) {
            mixed = true;
        }
        else if (index != value){
            changed = true;
        }
        index = value;
        maximum = ceiling;
        return opened;
    }

    // Closes the burst; returns its source once that source has been learned, otherwise -1.
    int finish(long now) {
        int id = pending;
        pending = -1;
        if (id < 0) return -1;
        if (mixed) {
            learned = -1;
            previous = -1;
            return -1;
        }
        // A source is learned if its burst changed the value, or if it repeats the previous source
        // at a new index within LEARN_MS. For example, index 5 at t=0 and then index 6 at t=3000
        // learns it.
        if (changed || (id == previous && previousIndex != index && now - previousAt <= LEARN_MS)) learned = id;
        previous = id;
        previousIndex = index;
        previousAt = now;
        return id == learned ? id : -1;
    }

    // 0 is silent, maximum is full gain; steps in between fall off logarithmically to -40 dB at index 1.
    float gain() {
        if (index == 0) return 0.0f;
        if (index >= maximum) return 1.0f;
        // For example, maximum 15 and index 8 give 10^(-14/14) = 0.1, which is -20 dB. Math.max
        // keeps the divisor nonzero when maximum is 1.
        return (float)Math.pow(10.0, ((maximum - index) * -2.0) / Math.max(1, maximum - 1));
    }
}
