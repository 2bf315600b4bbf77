package com.evvelin.xcertplay.orchestration;


import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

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
    public WiredNoTcpRecovery.Step lastStep;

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
        MAX_STARTUP_RETRIES = WiredNoTcpRecovery.Step.values().length;
    }

    /**
     * A new run of the USB chain begins: its start session starts a new stall clock. Only the
     * per-run stamps are cleared; the steps taken carry over, so the ladder goes on after a step
     * that restarted the chain.
     */
    public final synchronized void beginRun() {
        this.runEnded = false;
        this.startSentAt = -1L;
        this.actedAt = -1L;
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
    public final synchronized Decision poll(long nowMillis, Function1<? super WiredNoTcpRecovery.Step, ?> stepApplies) {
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
            WiredNoTcpRecovery.Step[] steps = WiredNoTcpRecovery.Step.values();
            ArrayList<WiredNoTcpRecovery.Step> skipped = new ArrayList<>();
            while (true) {
                int i = this.nextStep;
                if (i >= steps.length) {
                    this.runEnded = true;
                    // retries counts every step taken in the run; skipped holds only the steps
                    // refused in this poll.
                    return new WiredNoTcpRecovery.Decision.GiveUp(this.retries, skipped);
                }
                // Advanced before asking, so a step is never offered twice, whether it is taken or
                // refused.
                this.nextStep = i + 1;
                WiredNoTcpRecovery.Step step = steps[i];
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
                    return new WiredNoTcpRecovery.Decision.Retry(step, this.retries, skipped);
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

    /** What {@link #poll} decided: a step to take, or giving up. */
    public abstract static sealed class Decision {
        /**
         * Run this step. [skipped] lists the steps passed over before it, for the log.
         */
        public static final class Retry extends Decision {
            public final WiredNoTcpRecovery.Step step;
            /**
             * Counts the steps taken so far, this one included, so the first retry is 1.
             */
            public final int retry;
            /**
             * Steps refused in this poll only, in step order. Refusals from earlier polls are not carried
             * over.
             */
            public final ArrayList<WiredNoTcpRecovery.Step> skipped;

            public Retry(WiredNoTcpRecovery.Step step, int retry, ArrayList<WiredNoTcpRecovery.Step> skipped) {
                this.step = step;
                this.retry = retry;
                this.skipped = skipped;
            }

            @Override
            public final boolean equals(Object obj) {
                if (this != obj) {
                    if (obj instanceof WiredNoTcpRecovery.Decision.Retry) {
                        WiredNoTcpRecovery.Decision.Retry other = (WiredNoTcpRecovery.Decision.Retry) obj;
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

        /**
         * No more steps to try. [skipped] lists the steps that did not apply.
         */
        public static final class GiveUp extends Decision {
            /**
             * Steps taken over the whole run, not only in the last poll.
             */
            public final int retries;
            /**
             * Only the steps refused in the final poll, in step order.
             */
            public final ArrayList<WiredNoTcpRecovery.Step> skipped;

            public GiveUp(int retries, ArrayList<WiredNoTcpRecovery.Step> skipped) {
                this.retries = retries;
                this.skipped = skipped;
            }

            @Override
            public final boolean equals(Object obj) {
                if (this != obj) {
                    if (obj instanceof WiredNoTcpRecovery.Decision.GiveUp) {
                        WiredNoTcpRecovery.Decision.GiveUp giveUp = (WiredNoTcpRecovery.Decision.GiveUp) obj;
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

    }

    /** Why the startup failed, as written to the log. */
    public enum StartupFailure {
        FIRST_TCP_TIMEOUT
    }

    public enum Step {
        /**
         * Declaration order is the order tried, and the count of steps sets MAX_STARTUP_RETRIES.
         */
        RESEND_4301(true, "resend-4301", "0x4301 start session sent again on the open iAP2 link"),
        REIDENTIFY_USB(false, "reidentify-usb", "the USB chain run again (0x52, re-enumeration, USBMUX, Lockdown, iAP2, NCM/VPN)"),
        REATTACH_NCM_VPN(true, "reattach-ncm-vpn", "NCM/VPN transport detached and attached again, then 0x4301 again");

        private final boolean inPlace;
        private final String label;
        private final String tag;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        /**
         * The second argument is the tag and the third is the label.
         */
        Step(boolean inPlace, String tag, String label) {
            this.inPlace = inPlace;
            this.tag = tag;
            this.label = label;
        }

        /**
         * True keeps the run going with a new 12 s wait; false ends it.
         */
        public final boolean getInPlace() {
            return this.inPlace;
        }

        public final String getLabel() {
            return this.label;
        }

        public final String getTag() {
            return this.tag;
        }
    }
}
