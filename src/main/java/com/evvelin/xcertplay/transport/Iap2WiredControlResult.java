/*
 * Immutable record of how a wired control session ended: a terminal value, a stage value and two
 * counters, all fixed in the constructor and exposed as public final fields. equals, hashCode and
 * toString cover all four fields, so two results holding the same values are interchangeable as
 * map keys or in assertions.
 */
package com.evvelin.xcertplay.transport;

import java.util.Objects;

public final class Iap2WiredControlResult {
    public final Iap2WiredControlTerminal terminal;
    public final Iap2WiredControlStage stage;
    public final int forwardedFrames;
    public final int carPlayStartSessionsSent;

    /**
     * Both enum arguments must be non-null or NullPointerException names the parameter; the
     * counters are stored as given, with no range check.
     */
    public Iap2WiredControlResult(Iap2WiredControlTerminal terminal, Iap2WiredControlStage stage, int forwardedFrames, int carPlayStartSessionsSent) {
        Objects.requireNonNull(terminal, "terminal");
        Objects.requireNonNull(stage, "stage");
        this.terminal = terminal;
        this.stage = stage;
        this.forwardedFrames = forwardedFrames;
        this.carPlayStartSessionsSent = carPlayStartSessionsSent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Iap2WiredControlResult)) {
            return false;
        }
        Iap2WiredControlResult iap2WiredControlResult = (Iap2WiredControlResult) obj;
        // Enum constants are singletons, so identity comparison is exact here.
        if (this.terminal != iap2WiredControlResult.terminal) {
            return false;
        }
        if (this.stage != iap2WiredControlResult.stage) {
            return false;
        }
        if (this.forwardedFrames != iap2WiredControlResult.forwardedFrames) {
            return false;
        }
        return this.carPlayStartSessionsSent == iap2WiredControlResult.carPlayStartSessionsSent;
    }

    @Override
    public final int hashCode() {
        // Folds stage plus terminal times 31, then the two counters, covering exactly the fields
        // equals compares.
        return ((((this.stage.hashCode() + (this.terminal.hashCode() * 31)) * 31) + this.forwardedFrames) * 31) + this.carPlayStartSessionsSent;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Iap2WiredControlResult(terminal=");
        sb.append(this.terminal);
        sb.append(", stage=");
        sb.append(this.stage);
        sb.append(", forwardedFrames=");
        sb.append(this.forwardedFrames);
        sb.append(", carPlayStartSessionsSent=");
        sb.append(this.carPlayStartSessionsSent);
        sb.append(")");
        return sb.toString();
    }
}
