package com.evvelin.xcertplay.orchestration;

import kotlin.collections.ArrayDeque;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * What the last evaluate() knows between ticks.
 * <p>
 * [shortDrops] holds the times of the recent short transport losses.
 */
public final class UsbPresenceTracker {
    public Boolean present;
    /**
     * -1 marks a time that is not set.
     */
    public long detachedAt = -1;
    public Long lastStayMillis;
    public long expectedAt = -1;

    /**
     * When the current transport attached.
     */
    public long attachedAt = -1;
    public final ArrayDeque shortDrops = new ArrayDeque();

    /**
     * Forgets drops older than 90 s; two or more recent drops make the link unstable.
     */
    public final boolean unstable(long nowMillis) {
        ArrayDeque arrayDeque;
        // Only the oldest drop is tested, so drops must be added oldest first.
        while (true) {
            arrayDeque = this.shortDrops;
            Long l = arrayDeque.isEmpty() ? null : (Long) arrayDeque.first();
            // A drop exactly 90 s old still counts. Drops at 0 and 50 s, checked at 100 s, leave
            // one, so the link is not unstable.
            if (l == null || nowMillis - l.longValue() <= 90000) {
                break;
            }
            arrayDeque.removeFirst();
        }
        return arrayDeque.size() >= 2;
    }

    public enum Change {
        NONE,
        PLUGGED_IN,
        REPLUGGED,
        REENUMERATED,
        REENUMERATED_AS_ASKED;

        /**
         * Entry list built once from values(), in declaration order.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
