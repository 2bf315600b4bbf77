package com.evvelin.xcertplay;

import java.util.ArrayList;

/**
 * Segmented progress for a status row: [count] cells, [current] the one in progress,
 * [marks] per-cell flags, and [stuck] set when progress has stalled.
 */
public final class ConnectionUi$Segments {
    public final int count;
    public final int current;
    public final boolean stuck;
    public final ArrayList marks;

    /**
     * Values are stored as given; nothing here checks that current lies within count or that marks
     * has count entries.
     */
    public ConnectionUi$Segments(int count, int current, boolean stuck, ArrayList marks) {
        this.count = count;
        this.current = current;
        this.stuck = stuck;
        this.marks = marks;
    }
}
