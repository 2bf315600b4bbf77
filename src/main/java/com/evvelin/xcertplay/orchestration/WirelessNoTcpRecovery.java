package com.evvelin.xcertplay.orchestration;

import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;

/**
 * Recovery for a wireless attempt whose TCP connection never arrives: once the stall window
 * passes, the steps of {@link WirelessNoTcpRecovery$Step} are tried in order until one is taken
 * or the ladder gives up.
 */
public final class WirelessNoTcpRecovery {
    /**
     * Equals the number of steps, currently 4, one retry per step at most.
     */
    public static final int MAX_STARTUP_RETRIES = WirelessNoTcpRecovery$Step.values().length;
    public static final WirelessNoTcpRecovery shared = new WirelessNoTcpRecovery();
    public WirelessNoTcpRecovery$Step lastStep;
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
    public final synchronized ObjectsCompat poll(long nowMs, CarPlayController$$ExternalSyntheticLambda9 snapshot) {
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
        WirelessNoTcpRecovery$Step[] allSteps = WirelessNoTcpRecovery$Step.values();
        ArrayList skipped = new ArrayList<>();
        // Steps the snapshot refuses are used up too and are not offered again until resetAll.
        while (nextStep < allSteps.length) {
            WirelessNoTcpRecovery$Step step = allSteps[nextStep];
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
            return new WirelessNoTcpRecovery$Decision$Retry(step, retries, skipped, trigger);
        }
        // Ending the run makes stallAt return null, so later polls return null until beginRun.
        runEnded = true;
        return new WirelessNoTcpRecovery$Decision$GiveUp(retries, trigger, skipped);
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
     * Earliest time at which {@link #poll(long, CarPlayController$$ExternalSyntheticLambda9)} may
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
}
