/*
 * Wraps a wheel press that carries an AirPlayKnobState; two presses are equal when their states
 * are equal.
 */
package com.evvelin.xcertplay.airplay;

import androidx.core.util.ObjectsCompat;

import java.util.Objects;

public final class WheelPress$Knob extends ObjectsCompat {
    public final AirPlayKnobState state;

    public WheelPress$Knob(AirPlayKnobState state) {
        this.state = state;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WheelPress$Knob)) return false;
        WheelPress$Knob that = (WheelPress$Knob) other;
        return Objects.equals(this.state, that.state);
    }

    public final int hashCode() {
        // Calls state.hashCode directly, so hashing a press built with a null state throws
        // NullPointerException.
        return this.state.hashCode();
    }

    public final String toString() {
        return "Knob(state=" + this.state + ")";
    }
}
