/*
 * A media press identified by an index and by whether it was held, compared field by field.
 */
package com.evvelin.xcertplay.airplay;

import androidx.core.util.ObjectsCompat;

public final class WheelPress$Media extends ObjectsCompat {
    public final int index;
    public final boolean hold;

    public WheelPress$Media(int index, boolean hold) {
        this.index = index;
        this.hold = hold;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WheelPress$Media)) return false;
        WheelPress$Media that = (WheelPress$Media) other;
        return this.index == that.index && this.hold == that.hold;
    }

    public final int hashCode() {
        // Example: index 2 held gives 62 + 1231 = 1293, and the same index released gives 62 +
        // 1237 = 1299.
        return (this.index * 31) + (this.hold ? 1231 : 1237);
    }

    public final String toString() {
        return "Media(index=" + this.index + ", hold=" + this.hold + ")";
    }
}
