package com.evvelin.xcertplay.orchestration;

import androidx.core.os.ConfigurationCompat;

import java.util.ArrayList;

/**
 * Run this step. [skipped] lists the steps passed over before it, for the log.
 */
public final class WiredNoTcpRecovery$Decision$Retry extends ConfigurationCompat {
    public final WiredNoTcpRecovery$Step step;
    /**
     * Counts the steps taken so far, this one included, so the first retry is 1.
     */
    public final int retry;
    /**
     * Steps refused in this poll only, in step order. Refusals from earlier polls are not carried
     * over.
     */
    public final ArrayList skipped;

    public WiredNoTcpRecovery$Decision$Retry(WiredNoTcpRecovery$Step step, int retry, ArrayList skipped) {
        this.step = step;
        this.retry = retry;
        this.skipped = skipped;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof WiredNoTcpRecovery$Decision$Retry) {
                WiredNoTcpRecovery$Decision$Retry other = (WiredNoTcpRecovery$Decision$Retry) obj;
                if (this.step != other.step || this.retry != other.retry || !this.skipped.equals(other.skipped)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals() compares.
        return this.skipped.hashCode() + (((this.step.hashCode() * 31) + this.retry) * 31);
    }

    @Override
    public final String toString() {
        return "Retry(step=" + this.step + ", retry=" + this.retry + ", skipped=" + this.skipped + ")";
    }
}
