package com.evvelin.xcertplay.orchestration;

import kotlin.ExceptionsKt;

public final class UsbStartDecision$Decision {
    public final UsbStartDecision$Start start;
    public final String reason;

    public UsbStartDecision$Decision(UsbStartDecision$Start start, String reason) {
        // Both start and reason are required.
        ExceptionsKt.checkNotNullParameter("start", start);
        ExceptionsKt.checkNotNullParameter("reason", reason);
        this.start = start;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsbStartDecision$Decision)) return false;
        UsbStartDecision$Decision decision = (UsbStartDecision$Decision) o;
        if (this.start != decision.start) return false;
        // The reason text takes part in equality, so the same start with another reason is a
        // different decision.
        if (!ExceptionsKt.areEqual(this.reason, decision.reason)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals() compares.
        return this.reason.hashCode() + (this.start.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Decision(start=" + this.start + ", reason=" + this.reason + ')';
    }
}
