package com.evvelin.xcertplay.compat;

/**
 * Value holder that compares and hashes over all five fields.
 */
public final class LowMemoryGate$Snapshot {
    public final int heapClassMb;

    public final long availMb;

    public final long totalMb;

    public final boolean tight;

    public final boolean critical;

    public LowMemoryGate$Snapshot(int heapClassMb, long availMb, long totalMb, boolean tight, boolean critical) {
        this.heapClassMb = heapClassMb;
        this.availMb = availMb;
        this.totalMb = totalMb;
        this.tight = tight;
        this.critical = critical;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LowMemoryGate$Snapshot)) {
            return false;
        }
        LowMemoryGate$Snapshot other = (LowMemoryGate$Snapshot) obj;
        if (this.heapClassMb != other.heapClassMb) {
            return false;
        }
        if (this.availMb != other.availMb) {
            return false;
        }
        if (this.totalMb != other.totalMb) {
            return false;
        }
        if (this.tight != other.tight) {
            return false;
        }
        return this.critical == other.critical;
    }

    public final int hashCode() {
        int result = this.heapClassMb * 31;
        long availMb = this.availMb;
        long totalMb = this.totalMb;
        // Each long is folded as its high word XOR its low word, then the results are combined
        // with multiplier 31.
        int withTotal = (((result + ((int) (availMb ^ (availMb >>> 32)))) * 31) + ((int) (totalMb ^ (totalMb >>> 32)))) * 31;
        // 1231 and 1237 are the hashes for true and false, so equal snapshots always hash alike.
        int criticalHash = 1231;
        int withTight = (withTotal + (this.tight ? 1231 : 1237)) * 31;
        if (!this.critical) {
            criticalHash = 1237;
        }
        return withTight + criticalHash;
    }

    public final String toString() {
        return "Snapshot(heapClassMb=" + this.heapClassMb + ", availMb=" + this.availMb + ", totalMb=" + this.totalMb + ", tight=" + this.tight + ", critical=" + this.critical + ")";
    }
}
