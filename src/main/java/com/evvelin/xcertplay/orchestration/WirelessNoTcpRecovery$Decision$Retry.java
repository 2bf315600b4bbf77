package com.evvelin.xcertplay.orchestration;

import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;

/** Take {@code step}; {@code trigger} names what fired the stall. */
public final class WirelessNoTcpRecovery$Decision$Retry extends ObjectsCompat {
    public final WirelessNoTcpRecovery$Step step;
    /**
     * Count of steps taken since the last reset, including this one, starting at 1.
     */
    public final int retry;
    /**
     * Only the steps refused during the poll that produced this decision.
     */
    public final ArrayList skipped;
    public final String trigger;

    public WirelessNoTcpRecovery$Decision$Retry(WirelessNoTcpRecovery$Step step, int retry, ArrayList skipped, String trigger) {
        this.step = step;
        this.retry = retry;
        this.skipped = skipped;
        this.trigger = trigger;
    }

    @Override
    public final String toString() {
        return "Retry(step=" + step + ", retry=" + retry + ", skipped=" + skipped + ", trigger=" + trigger + ')';
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WirelessNoTcpRecovery$Decision$Retry)) return false;
        WirelessNoTcpRecovery$Decision$Retry other = (WirelessNoTcpRecovery$Decision$Retry) o;
        return this.step == other.step
                && this.retry == other.retry
                && this.skipped.equals(other.skipped)
                && this.trigger.equals(other.trigger);
    }

    @Override
    public final int hashCode() {
        return (((((this.step.hashCode() * 31) + this.retry) * 31)
                + this.skipped.hashCode()) * 31)
                + this.trigger.hashCode();
    }
}
