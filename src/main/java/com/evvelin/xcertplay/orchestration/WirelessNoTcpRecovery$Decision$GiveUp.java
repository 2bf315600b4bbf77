package com.evvelin.xcertplay.orchestration;

import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;

/** The recovery steps are used up; nothing more is tried in this run. */
public final class WirelessNoTcpRecovery$Decision$GiveUp extends ObjectsCompat {
    public final int retries;
    public final ArrayList skipped;
    public final String trigger;

    /**
     * The argument order is retries, trigger, skipped, which differs from Retry's. Keep call sites
     * in step.
     */
    public WirelessNoTcpRecovery$Decision$GiveUp(int retries, String trigger, ArrayList skipped) {
        this.retries = retries;
        this.skipped = skipped;
        this.trigger = trigger;
    }

    @Override
    public final String toString() {
        return "GiveUp(retries=" + retries + ", skipped=" + skipped + ", trigger=" + trigger + ')';
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WirelessNoTcpRecovery$Decision$GiveUp)) return false;
        WirelessNoTcpRecovery$Decision$GiveUp other = (WirelessNoTcpRecovery$Decision$GiveUp) o;
        return this.retries == other.retries
                && this.skipped.equals(other.skipped)
                && this.trigger.equals(other.trigger);
    }

    @Override
    public final int hashCode() {
        return (((this.retries * 31) + this.skipped.hashCode()) * 31)
                + this.trigger.hashCode();
    }
}
