package com.evvelin.xcertplay.transport;

import java.util.LinkedHashMap;

public final class LockdownPlistValue$Dictionary extends LockdownPlistValue {
    public final LinkedHashMap<String, LockdownPlistValue> entries;

    /**
     * Stores the map itself without copying, so later changes to it show through. equals compares
     * contents regardless of insertion order.
     */
    public LockdownPlistValue$Dictionary(LinkedHashMap<String, LockdownPlistValue> entries) {
        this.entries = entries;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LockdownPlistValue$Dictionary)) return false;
        LockdownPlistValue$Dictionary that = (LockdownPlistValue$Dictionary) other;
        return this.entries.equals(that.entries);
    }

    public int hashCode() {
        return this.entries.hashCode();
    }

    public String toString() {
        return "Dictionary(entries=" + this.entries + ")";
    }
}
