package com.evvelin.xcertplay;

import kotlin.ExceptionsKt;

/**
 * An action with an optional reason. The action may not be null (checked in the constructor), but
 * why may be. Equality and hash use both fields.
 */
public final class CarPlayGestures$Decision {
    public final CarPlayGestures$Action action;
    public final String why;

    public CarPlayGestures$Decision(CarPlayGestures$Action action, String why) {
        ExceptionsKt.checkNotNullParameter("action", action);
        this.action = action;
        this.why = why;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CarPlayGestures$Decision)) {
            return false;
        }
        CarPlayGestures$Decision decision = (CarPlayGestures$Decision) obj;
        return this.action == decision.action && ExceptionsKt.areEqual(this.why, decision.why);
    }

    public final int hashCode() {
        int hashCode = this.action.hashCode() * 31;
        String str = this.why;
        return hashCode + (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        return "Decision(action=" + this.action + ", why=" + this.why + ")";
    }
}
