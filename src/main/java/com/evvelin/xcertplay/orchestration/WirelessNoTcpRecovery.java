package com.evvelin.xcertplay.orchestration;


import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Recovery for a wireless attempt whose TCP connection never arrives: once the stall window
 * passes, the steps of {@link WirelessNoTcpRecovery.Step} are tried in order until one is taken
 * or the ladder gives up.
 */
public final class WirelessNoTcpRecovery {
    /**
     * Equals the number of steps, currently 4, one retry per step at most.
     */
    public static final int MAX_STARTUP_RETRIES = WirelessNoTcpRecovery.Step.values().length;
    public static final WirelessNoTcpRecovery shared = new WirelessNoTcpRecovery();
    public WirelessNoTcpRecovery.Step lastStep;
    public int nextStep;
    /**
     * Volatile because writers need not hold this object's monitor.
     */
    public volatile boolean personConnected;
    public int retries;
    public boolean runEnded;
    /**
     * Timestamps use -1 for "not set". The Math.max comparisons depend on that value being below
     * any real time.
     */
    public long firstStallAt = -1;
    public long joinedAt = -1;
    public long startSentAt = -1;
    public long actedAt = -1;
    public long lastAirPlayQueryAt = -1;
    public long lastActivity = -1;

    /**
     * A new run begins. The ladder starts over after a connected person, or after more than
     * ten minutes without recovery activity.
     */
    public final synchronized void beginRun(long nowMs) {
        if (personConnected) {
            personConnected = false;
            resetAll();
        } else {
            // With no activity yet (-1), nothing is reset. Example: lastActivity 1_000 and now
            // 601_001 is past 600_000 ms, so the ladder restarts.
            if (lastActivity >= 0 && nowMs - lastActivity > 600_000L) {
                resetAll();
            }
        }
        // Only per-run stamps are cleared. nextStep and retries carry over, so the ladder
        // continues across runs.
        joinedAt = -1;
        startSentAt = -1;
        actedAt = -1;
        lastAirPlayQueryAt = -1;
        runEnded = false;
    }

    /**
     * The phone joined -- the stall window opens. Only the first join of an attempt stamps.
     */
    public final synchronized void onJoined(long atMs) {
        if (joinedAt < 0) {
            joinedAt = atMs;
        }
    }

    /**
     * Decides what to do about a stall: null while no stall is due, else a retry with the next
     * step that {@code snapshot} accepts, or a give-up once the steps are used up.
     */
    public final synchronized Decision poll(long nowMs, Function1<? super WirelessNoTcpRecovery.Step, Boolean> snapshot) {
        Long at = stallAt();
        if (at == null || nowMs < at) {
            return null;
        }
        // An unset actedAt (-1) loses to the real join and start stamps.
        long anchor = Math.max(joinedAt, Math.max(startSentAt, actedAt));
        // Example: anchor 10_000 and a query at 13_000 give 21_000, before 22_000, so the trigger
        // is the AirPlay query. On a tie it is also labelled the AirPlay query.
        String trigger = (lastAirPlayQueryAt >= anchor && at == lastAirPlayQueryAt + 8_000L) ? "airplay-query+8000ms" : "timeout 12000ms";
        // Stamped on every due poll, including a give-up. beginRun's ten-minute rule measures from
        // here.
        lastActivity = nowMs;
        if (firstStallAt < 0) {
            firstStallAt = nowMs;
        }
        WirelessNoTcpRecovery.Step[] allSteps = WirelessNoTcpRecovery.Step.values();
        ArrayList<WirelessNoTcpRecovery.Step> skipped = new ArrayList<>();
        // Steps the snapshot refuses are used up too and are not offered again until resetAll.
        while (nextStep < allSteps.length) {
            WirelessNoTcpRecovery.Step step = allSteps[nextStep];
            nextStep++;
            if (!(Boolean) snapshot.invoke(step)) {
                skipped.add(step);
                continue;
            }
            retries++;
            lastStep = step;
            // An in-place step keeps the run going with a fresh stall window; any other step ends it.
            if (step.getInPlace()) {
                actedAt = nowMs;
            } else {
                runEnded = true;
            }
            return new WirelessNoTcpRecovery.Decision.Retry(step, retries, skipped, trigger);
        }
        // Ending the run makes stallAt return null, so later polls return null until beginRun.
        runEnded = true;
        return new WirelessNoTcpRecovery.Decision.GiveUp(retries, trigger, skipped);
    }

    /**
     * Takes no lock itself. beginRun calls it while holding the monitor.
     */
    public final void resetAll() {
        nextStep = 0;
        retries = 0;
        lastStep = null;
        firstStallAt = -1;
        joinedAt = -1;
        startSentAt = -1;
        actedAt = -1;
        lastAirPlayQueryAt = -1;
        lastActivity = -1;
        runEnded = false;
    }

    /**
     * Earliest time at which {@link #poll(long, Function1)} may
     * decide a stall: 12 s after the latest of join, start and last action, or 8 s after an
     * AirPlay query seen since then, whichever comes first. Null while no stall can be due.
     */
    public final synchronized Long stallAt() {
        if (runEnded) return null;
        // No stall is possible until both the join and the start have been stamped.
        if (joinedAt < 0 || startSentAt < 0) return null;
        long anchor = Math.max(joinedAt, Math.max(startSentAt, actedAt));
        // Example: anchor 5_000 and query 9_000 give min(17_000, 17_000) = 17_000. A query before
        // the anchor is ignored.
        long adaptive = (lastAirPlayQueryAt >= anchor) ? (lastAirPlayQueryAt + 8_000L) : Long.MAX_VALUE;
        return Math.min(anchor + 12_000L, adaptive);
    }

    /** What {@link #poll} decided: a step to take, or giving up. */
    public abstract static sealed class Decision {
        /** Take {@code step}; {@code trigger} names what fired the stall. */
        public static final class Retry extends Decision {
            public final WirelessNoTcpRecovery.Step step;
            /**
             * Count of steps taken since the last reset, including this one, starting at 1.
             */
            public final int retry;
            /**
             * Only the steps refused during the poll that produced this decision.
             */
            public final ArrayList<WirelessNoTcpRecovery.Step> skipped;
            public final String trigger;

            public Retry(WirelessNoTcpRecovery.Step step, int retry, ArrayList<WirelessNoTcpRecovery.Step> skipped, String trigger) {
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
                if (!(o instanceof WirelessNoTcpRecovery.Decision.Retry)) return false;
                WirelessNoTcpRecovery.Decision.Retry other = (WirelessNoTcpRecovery.Decision.Retry) o;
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

        /** The recovery steps are used up; nothing more is tried in this run. */
        public static final class GiveUp extends Decision {
            public final int retries;
            public final ArrayList<WirelessNoTcpRecovery.Step> skipped;
            public final String trigger;

            /**
             * The argument order is retries, trigger, skipped, which differs from Retry's. Keep call sites
             * in step.
             */
            public GiveUp(int retries, String trigger, ArrayList<WirelessNoTcpRecovery.Step> skipped) {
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
                if (!(o instanceof WirelessNoTcpRecovery.Decision.GiveUp)) return false;
                WirelessNoTcpRecovery.Decision.GiveUp other = (WirelessNoTcpRecovery.Decision.GiveUp) o;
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

    }

    /** Why the startup failed, as written to the log. */
    public enum StartupFailure {
        FIRST_TCP_TIMEOUT
    }

    /**
     * The recovery steps in the order they are tried. In-place steps act on the open link and keep
     * the run going; the others start the wireless startup over.
     */
    public enum Step {
        /**
         * poll walks values() by index, so reordering constants reorders the ladder. Adding one raises
         * MAX_STARTUP_RETRIES.
         */
        IAP2_RESEND("iap2-5703+4301", "Bonjour goodbye + fresh registration, 0x5703/0x4301 re-sent on the open Bluetooth iAP2 link", true),
        BLUETOOTH_CYCLE("bt-keep-handoff", "0x5703 + forced 0x4301 re-sent on the kept Bluetooth link (no link cycle, #289)", true),
        FAMILY_TOGGLE("family-toggle", "full wireless startup leading with the other address family (IPv4 <-> IPv6 link-local)", false),
        WIFI_BOUNCE("wifi-bounce", "full wireless startup with the car's Wi-Fi bounced (same name and password)", false);

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final String tag;
        private final String label;
        private final boolean inPlace;

        Step(String tag, String label, boolean inPlace) {
            this.tag = tag;
            this.label = label;
            this.inPlace = inPlace;
        }

        public final String getTag() { return tag; }
        public final String getLabel() { return label; }
        /**
         * True for the first two steps, so poll keeps the run open after them and restarts the stall
         * window.
         */
        public final boolean getInPlace() { return inPlace; }
    }
}
