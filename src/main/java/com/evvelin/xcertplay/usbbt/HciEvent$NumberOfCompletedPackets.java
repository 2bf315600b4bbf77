package com.evvelin.xcertplay.usbbt;

import java.util.LinkedHashMap;

import kotlin.ResultKt;

public final class HciEvent$NumberOfCompletedPackets extends ResultKt {
    public final LinkedHashMap completed;

    /**
     * The caller's map is kept, not copied, so later changes to it alter equality and hash.
     */
    public HciEvent$NumberOfCompletedPackets(LinkedHashMap completed) {
        this.completed = completed;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof HciEvent$NumberOfCompletedPackets) {
                HciEvent$NumberOfCompletedPackets o = (HciEvent$NumberOfCompletedPackets) other;
                // Map equality compares entries, so the LinkedHashMap's insertion order does not
                // affect equals or hashCode.
                if (!this.completed.equals(o.completed)) return false;
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.completed.hashCode();
    }

    public final String toString() {
        return "NumberOfCompletedPackets(completed=" + this.completed + ")";
    }
}
