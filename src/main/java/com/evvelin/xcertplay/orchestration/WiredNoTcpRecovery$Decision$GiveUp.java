package com.evvelin.xcertplay.orchestration;

import androidx.core.os.ConfigurationCompat;

import java.util.ArrayList;

/**
 * No more steps to try. [skipped] lists the steps that did not apply.
 */
public final class WiredNoTcpRecovery$Decision$GiveUp extends ConfigurationCompat {
    /**
     * Steps taken over the whole run, not only in the last poll.
     */
    public final int retries;
    /**
     * Only the steps refused in the final poll, in step order.
     */
    public final ArrayList skipped;

    public WiredNoTcpRecovery$Decision$GiveUp(int retries, ArrayList skipped) {
        this.retries = retries;
        this.skipped = skipped;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof WiredNoTcpRecovery$Decision$GiveUp) {
                WiredNoTcpRecovery$Decision$GiveUp giveUp = (WiredNoTcpRecovery$Decision$GiveUp) obj;
                // Equality compares the list contents, not the list instance.
                if (this.retries != giveUp.retries || !this.skipped.equals(giveUp.skipped)) {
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
        return this.skipped.hashCode() + (this.retries * 31);
    }

    @Override
    public final String toString() {
        return "GiveUp(retries=" + this.retries + ", skipped=" + this.skipped + ")";
    }
}
