/*
 * Pairs a 7-bit address with the MfiDiscoveryError seen there. The error is compared null-safely
 * in equals but dereferenced in hashCode, so it must be non-null.
 */
package com.evvelin.xcertplay.mfi;

import kotlin.jvm.internal.Intrinsics;

public final class MfiDiscoveryFailure {
    public final int address7Bit;
    public final MfiDiscoveryError error;

    public MfiDiscoveryFailure(int address7Bit, MfiDiscoveryError error) {
        this.address7Bit = address7Bit;
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        MfiDiscoveryFailure mfiDiscoveryFailure;
        if (this == o) return true;
        if (!(o instanceof MfiDiscoveryFailure)) return false;
        if (this.address7Bit != (mfiDiscoveryFailure = (MfiDiscoveryFailure) o).address7Bit) return false;
        if (Intrinsics.areEqual(this.error, mfiDiscoveryFailure.error)) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // For example, address 17 with an error hashing to 3 gives 17 * 31 + 3 = 530.
        return this.address7Bit * 31 + this.error.hashCode();
    }

    @Override
    public String toString() {
        return "MfiDiscoveryFailure(address7Bit=" + this.address7Bit + ", error=" + this.error + ')';
    }
}
