/*
 * Holds the result of a wheel key flash in three final fields and gives it value semantics:
 * equality, hashing and the text form all use all three fields, so two results with equal lists,
 * sets and counts are interchangeable as map keys.
 */
package com.evvelin.xcertplay;

import java.util.Objects;

import java.util.List;
import java.util.Set;


/** Result of a wheel key flash: the actions, the skipped entries and the updated count. */
public final class WheelFlash {
    public final List actions;
    public final Set skipped;
    public final int updated;

    /**
     * Only actions is checked for null; both collections are stored as passed, not copied.
     */
    public WheelFlash(List actions, Set skipped, int updated) {
        Objects.requireNonNull(actions, "actions");
        this.actions = actions;
        this.skipped = skipped;
        this.updated = updated;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WheelFlash)) {
            return false;
        }
        WheelFlash wheelFlash = (WheelFlash) obj;
        if (!Objects.equals(this.actions, wheelFlash.actions)) {
            return false;
        }
        if (!Objects.equals(this.skipped, wheelFlash.skipped)) {
            return false;
        }
        if (this.updated != wheelFlash.updated) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31: hashes 1 and 2 with updated 3
        // give (1·31 + 2)·31 + 3 = 1026.
        int hashCode = this.actions.hashCode() * 31;
        return this.updated + ((hashCode + this.skipped.hashCode()) * 31);
    }

    public final String toString() {
        int i = this.updated;
        Set set = this.skipped;
        StringBuilder sb = new StringBuilder("WheelFlash(actions=");
        sb.append(this.actions);
        sb.append(", skipped=");
        sb.append(set);
        sb.append(", updated=");
        return sb.append(i).append(")").toString();
    }
}
