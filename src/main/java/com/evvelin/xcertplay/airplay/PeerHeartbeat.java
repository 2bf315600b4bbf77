package com.evvelin.xcertplay.airplay;

import kotlin.jvm.functions.Function0;

/**
 * Passive liveness of the peer: tracks the time since its last beat. Once armed, check()
 * reports a warning after 3 s of silence, a recovery when beats resume before the peer is lost,
 * and the loss after 6 s of silence.
 */
public final class PeerHeartbeat {
    public final synchronized PeerHeartbeat.Change check() {
        // Nothing resets lost here, so after LOST this method always returns NONE.
        if (!this.armed || this.lost) return PeerHeartbeat.Change.NONE;
        long silent = this.silentMs();
        PeerHeartbeat.Change change;
        // LOST is checked first, so a jump straight past 6 s reports LOST without a WARN first.
        if (silent >= 6000L) {
            this.lost = true;
            change = PeerHeartbeat.Change.LOST;
        } else if (silent >= 3000L && !this.warned) {
            this.warned = true;
            change = PeerHeartbeat.Change.WARN;
        } else if (silent < 3000L && this.warned) {
            this.warned = false;
            change = PeerHeartbeat.Change.RECOVER;
        } else change = PeerHeartbeat.Change.NONE;
        return change;
    }

    public final long silentMs() {
        if (!this.armed) return 0L;
        long now = ((Number) this.now.invoke()).longValue();
        long did = this.lastBeatMs;
        // If the clock runs backwards, this reads as no silence rather than a negative value.
        return now >= did ? now - did : 0L;
    }

    public final Function0<Long> now;
    public boolean lost;
    public boolean warned;
    public volatile boolean armed;
    public volatile long lastBeatMs;


    public PeerHeartbeat(Function0<Long> now) { super(); this.now = now; }

    /** Beats arriving before this time (as given by the clock) are ignored; set by LivenessTestReceiver. */
    public static volatile long testSilenceUntilMs = 0L;

    /** Records a beat from the peer; until armed, only a beat with [isControl] set arms it. */
    public final void beat(boolean isControl) {
        // Beats that are not control beats are dropped until a control beat has armed the
        // heartbeat.
        if (!this.armed && !isControl) return;
        long now = ((Number) this.now.invoke()).longValue();
        // During a test pause every beat is dropped, so the silence keeps growing.
        if (now < PeerHeartbeat.testSilenceUntilMs) return;
        this.lastBeatMs = now;
        // lastBeatMs is written before armed, so silentMs never reads armed together with the
        // initial zero.
        this.armed = true;
    }

    /** Transition reported by PeerHeartbeat.check(): nothing changed, the peer became overdue,
        it recovered from a warning, or it is lost. */
    public enum Change {
        /**
         * check() also returns NONE while unarmed and after LOST.
         */
        NONE,
        WARN,
        RECOVER,
        LOST
    }
}
