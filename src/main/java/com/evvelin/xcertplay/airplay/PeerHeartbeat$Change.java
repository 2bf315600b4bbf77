package com.evvelin.xcertplay.airplay;

/** Transition reported by PeerHeartbeat.check(): nothing changed, the peer became overdue,
    it recovered from a warning, or it is lost. */
public enum PeerHeartbeat$Change {
    /**
     * check() also returns NONE while unarmed and after LOST.
     */
    NONE,
    WARN,
    RECOVER,
    LOST
}
