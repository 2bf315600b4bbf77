/*
 * A telephony press that carries only an index; equality compares the index, and the hash is the
 * index itself, so index 7 hashes to 7.
 */
package com.evvelin.xcertplay.airplay;

import androidx.core.util.ObjectsCompat;

public final class WheelPress$Telephony extends ObjectsCompat {
    public final int index;

    public WheelPress$Telephony(int index) {
        this.index = index;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WheelPress$Telephony)) return false;
        return this.index == ((WheelPress$Telephony) other).index;
    }

    public final int hashCode() {
        return this.index;
    }

    public final String toString() {
        return "Telephony(index=" + this.index + ")";
    }
}
