/*
 * Immutable value pairing a creation mode with an optional frequency in MHz; equality, hashing and
 * text are all built from both fields.
 */
package com.evvelin.xcertplay.network;

import java.util.Objects;

/** 一次建组请求：建组方式与频率。 */
public final class P2pCreationRequest {

    public final P2pCreationMode mode;
    public final Integer frequencyMHz;

    public P2pCreationRequest(P2pCreationMode mode, Integer frequencyMHz) {
        // Mode must be non-null because hashCode dereferences it; frequencyMHz may be null.
        Objects.requireNonNull(mode);
        this.mode = mode;
        this.frequencyMHz = frequencyMHz;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof P2pCreationRequest)) {
            return false;
        }
        P2pCreationRequest request = (P2pCreationRequest) obj;
        // Mode is compared by reference and frequency by Objects.equals, so two null frequencies
        // count as equal.
        if (this.mode != request.mode) {
            return false;
        }
        if (!Objects.equals(this.frequencyMHz, request.frequencyMHz)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Result is 31 * mode hash plus the frequency hash, using 0 for a null frequency.
        int hashCode = this.mode.hashCode() * 31;
        Integer frequency = this.frequencyMHz;
        return hashCode + (frequency == null ? 0 : frequency.hashCode());
    }

    @Override
    public final String toString() {
        return "P2pCreationRequest(mode=" + this.mode + ", frequencyMHz=" + this.frequencyMHz + ")";
    }
}
