/*
 * Immutable record of six counters: five ints and a coverage flag. Equality compares every field,
 * the hash combines them in the constructor's field order, and toString prints them by name for
 * logging.
 */
package com.evvelin.xcertplay.media;

public final class LoadSecond {
    public final boolean covered;
    public final int maxQueue;
    public final int overloadDrops;
    public final int recoveries;
    public final int rx;
    public final int shown;

    /**
     * The parameter order differs from the alphabetical field declaration order, so callers must
     * pass values positionally as rx, shown, overloadDrops, recoveries, maxQueue, covered.
     */
    public LoadSecond(int rx, int shown, int overloadDrops, int recoveries, int maxQueue, boolean covered) {
        this.rx = rx;
        this.shown = shown;
        this.overloadDrops = overloadDrops;
        this.recoveries = recoveries;
        this.maxQueue = maxQueue;
        this.covered = covered;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LoadSecond)) {
            return false;
        }
        LoadSecond other = (LoadSecond) obj;
        if (this.rx != other.rx || this.shown != other.shown || this.overloadDrops != other.overloadDrops || this.recoveries != other.recoveries || this.maxQueue != other.maxQueue || this.covered != other.covered) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each int is folded in with a factor of 31 in the same order equals checks them; the
        // boolean contributes 1231 or 1237, matching Boolean.hashCode.
        return (((((((((Integer.hashCode(this.rx) * 31) + Integer.hashCode(this.shown)) * 31) + Integer.hashCode(this.overloadDrops)) * 31) + Integer.hashCode(this.recoveries)) * 31) + Integer.hashCode(this.maxQueue)) * 31) + (this.covered ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("LoadSecond(rx=");
        sb.append(this.rx);
        sb.append(", shown=");
        sb.append(this.shown);
        sb.append(", overloadDrops=");
        sb.append(this.overloadDrops);
        sb.append(", recoveries=");
        sb.append(this.recoveries);
        sb.append(", maxQueue=");
        sb.append(this.maxQueue);
        sb.append(", covered=");
        sb.append(this.covered);
        sb.append(")");
        return sb.toString();
    }
}
