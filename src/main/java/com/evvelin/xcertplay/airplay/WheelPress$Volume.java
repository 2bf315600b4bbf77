/*
 * A volume press that carries one int direction; equality and hashing use that value alone, so
 * direction -1 hashes to -1 and equals any other press with -1.
 */
package com.evvelin.xcertplay.airplay;

import androidx.core.util.ObjectsCompat;

public final class WheelPress$Volume extends ObjectsCompat {
    public final int direction;

    public WheelPress$Volume(int direction) {
        this.direction = direction;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WheelPress$Volume)) return false;
        return this.direction == ((WheelPress$Volume) other).direction;
    }

    public final int hashCode() {
        return this.direction;
    }

    public final String toString() {
        return "Volume(direction=" + this.direction + ")";
    }
}
