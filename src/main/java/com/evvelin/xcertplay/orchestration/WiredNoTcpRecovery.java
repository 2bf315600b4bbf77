package com.evvelin.xcertplay.orchestration;

import androidx.core.os.ConfigurationCompat;

import java.util.ArrayList;

/**
 * Recovery when the start session was sent over the wire but no TCP followed: the
 * steps are tried in order, one per stall. All state is read and written under the lock.
 */
public final class WiredNoTcpRecovery {

    /**
     * The one instance shared by every connection.
     */
    public static final WiredNoTcpRecovery shared;

    /**
     * At most one retry per step.
     */
    public static final int MAX_STARTUP_RETRIES;

    /**
     * True once a step that does not act in place was taken, or all steps were used up.
     */
    public boolean runEnded;

    /**
     * Steps taken in this run.
     */
    public int retries;

    /**
     * The last step taken.
     */
    public WiredNoTcpRecovery$Step lastStep;

    /**
     * Index of the next step to consider.
     */
    public int nextStep;

    /**
     * When the first stall was seen, or -1.
     */
    public long firstStallAt = -1L;

    /**
     * When something last happened, or -1.
     */
    public long lastActivity = -1L;

    /**
     * When the last in-place step was taken, or -1.
     */
    public long actedAt = -1L;

    /**
     * When the start session was first sent, or -1.
     */
    public long startSentAt = -1L;

    static {
        shared = new WiredNoTcpRecovery();
        // Equals the number of steps (3), since each step is taken at most once per run.
        MAX_STARTUP_RETRIES = WiredNoTcpRecovery$Step.values().length;
    }

    /**
     * Marks the start session as sent; only the first send starts the clock.
     */
    public final synchronized void onStartSessionSent(long nowMillis) {
        // Later sends leave the clock alone, so a resend does not push the stall deadline back.
        if (this.startSentAt < 0) {
            this.startSentAt = nowMillis;
        }
        this.lastActivity = nowMillis;
    }

    /**
     * The step to run, or null while there is nothing to decide. [stepApplies] is asked of a
     * step only once it comes up in turn; steps it refuses are listed as skipped.
     */
    public final synchronized ConfigurationCompat poll(long nowMillis, StepAttempt stepApplies) {
        Long l = stallAt();
        if (l != null) {
            // Before the deadline nothing is decided and no state changes.
            if (nowMillis < l.longValue()) {
                return null;
            }
            this.lastActivity = nowMillis;
            if (this.firstStallAt < 0) {
                this.firstStallAt = nowMillis;
            }
            WiredNoTcpRecovery$Step[] steps = WiredNoTcpRecovery$Step.values();
            ArrayList skipped = new ArrayList<>();
            while (true) {
                int i = this.nextStep;
                if (i >= steps.length) {
                    this.runEnded = true;
                    // retries counts every step taken in the run; skipped holds only the steps
                    // refused in this poll.
                    return new WiredNoTcpRecovery$Decision$GiveUp(this.retries, skipped);
                }
                // Advanced before asking, so a step is never offered twice, whether it is taken or
                // refused.
                this.nextStep = i + 1;
                WiredNoTcpRecovery$Step step = steps[i];
                // stepApplies runs while this lock is held.
                if (((Boolean) stepApplies.invoke(step)).booleanValue()) {
                    this.retries++;
                    this.lastStep = step;
                    // An in-place step starts a new 12 s wait; any other step ends the run.
                    if (step.getInPlace()) {
                        this.actedAt = nowMillis;
                    } else {
                        this.runEnded = true;
                    }
                    return new WiredNoTcpRecovery$Decision$Retry(step, this.retries, skipped);
                }
                skipped.add(step);
            }
        }
        return null;
    }

    /**
     * When the run counts as stalled: 12 s after the start session was sent or the last
     * in-place step was taken, whichever is later. Null once the run has ended or before
     * anything was sent.
     */
    public final synchronized Long stallAt() {
        if (this.runEnded || this.startSentAt < 0) {
            return null;
        }
        // Example: sent at 5000 and an in-place step at 20000 give a stall at 32000. While actedAt
        // is still -1, startSentAt wins.
        return Long.valueOf(Math.max(this.startSentAt, this.actedAt) + 12000L);
    }
}
