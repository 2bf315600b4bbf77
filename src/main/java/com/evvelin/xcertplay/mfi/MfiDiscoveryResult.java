/*
 * Outcome of a discovery run: the chip found, or null, plus the per-address failures and whether
 * the run was interrupted. Equality compares all three fields, with null-safe checks for the chip
 * and the list. The list is compared element by element through MfiDiscoveryFailure.equals, so
 * failure order matters.
 */
package com.evvelin.xcertplay.mfi;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class MfiDiscoveryResult {
    public final MfiDiscoveredChip chip;
    public final ArrayList<MfiDiscoveryFailure> failures;
    public final boolean interrupted;

    public MfiDiscoveryResult(MfiDiscoveredChip chip, ArrayList<MfiDiscoveryFailure> failures, boolean interrupted) {
        this.chip = chip;
        this.failures = failures;
        this.interrupted = interrupted;
    }

    @Override
    public boolean equals(Object o) {
        MfiDiscoveryResult mfiDiscoveryResult;
        if (this == o) return true;
        if (!(o instanceof MfiDiscoveryResult)) return false;
        if (!Intrinsics.areEqual(this.chip, (mfiDiscoveryResult = (MfiDiscoveryResult) o).chip)) return false;
        if (!Intrinsics.areEqual(this.failures, mfiDiscoveryResult.failures)) return false;
        if (this.interrupted == mfiDiscoveryResult.interrupted) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // A missing chip counts as 0 here, so a result with no chip still hashes without error;
        // failures must be non-null.
        int result = this.chip == null ? 0 : this.chip.hashCode();
        result = result * 31 + this.failures.hashCode();
        result = result * 31 + (this.interrupted ? 1231 : 1237);
        return result;
    }

    @Override
    public String toString() {
        return "MfiDiscoveryResult(chip=" + this.chip + ", failures=" + this.failures + ", interrupted=" + this.interrupted + ')';
    }
}
