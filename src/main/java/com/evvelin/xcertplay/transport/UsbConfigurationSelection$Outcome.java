package com.evvelin.xcertplay.transport;

import java.util.List;

import java.util.Objects;

/**
 * Result of a USB configuration selection: the requested configuration, whether a selection
 * was made, the configurations before and after, and the detached interfaces.
 */
public final class UsbConfigurationSelection$Outcome {

    /** The configuration value that was asked for. */
    public final int target;

    public final boolean selected;

    /** The configuration active before the selection, or null. */
    public final Integer before;

    /** The configuration active after the selection, or null. */
    public final Integer after;

    /** Interfaces that were detached. */
    public final Object detached;

    /**
     * detached must not be null, because equals and hashCode call methods on it. The list is kept
     * by reference, not copied, and is exposed only as Object.
     */
    public UsbConfigurationSelection$Outcome(int target, boolean selected, Integer before, Integer after, List detached) {
        this.target = target;
        this.selected = selected;
        this.before = before;
        this.after = after;
        this.detached = detached;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsbConfigurationSelection$Outcome)) return false;
        UsbConfigurationSelection$Outcome that = (UsbConfigurationSelection$Outcome) o;
        if (target != that.target) return false;
        if (selected != that.selected) return false;
        if (!Objects.equals(before, that.before)) return false;
        if (!Objects.equals(after, that.after)) return false;
        return detached.equals(that.detached);
    }

    @Override
    public int hashCode() {
        int result = target;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so this matches
        // hashing the boxed flag.
        result = result * 31 + (selected ? 1231 : 1237);
        // A null before or after adds 0, so null and a configuration whose hash is 0 collide here.
        result = result * 31 + (before == null ? 0 : before.hashCode());
        result = result * 31 + (after == null ? 0 : after.hashCode());
        result = result * 31 + detached.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Outcome(target=" + target + ", selected=" + selected + ", before=" + before + ", after=" + after + ", detached=" + detached + ")";
    }
}
