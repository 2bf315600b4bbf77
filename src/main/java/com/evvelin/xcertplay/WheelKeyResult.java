/*
 * Carries the outcome of handling one hardware-wheel key in three final fields with value
 * equality, hashing and a text form; keyCode and stream are nullable boxes.
 */
package com.evvelin.xcertplay;

import java.util.Objects;

import com.evvelin.xcertplay.airplay.WheelVerdict;


/** The outcome of one hardware-wheel key: the [verdict], the [keyCode] and the [stream]; the last
 * two may be null. */
public final class WheelKeyResult {
    public final Integer keyCode;
    public final Integer stream;
    public final WheelVerdict verdict;

    public WheelKeyResult(WheelVerdict verdict, Integer keyCode, Integer stream) {
        this.verdict = verdict;
        this.keyCode = keyCode;
        this.stream = stream;
    }

    @Override
    public final boolean equals(Object obj) {
        // verdict is compared by reference, keyCode and stream with Objects.equals, so two nulls
        // match and boxed values compare by number rather than identity.
        if (this != obj) {
            if (!(obj instanceof WheelKeyResult)) {
                return false;
            }
            WheelKeyResult wheelKeyResult = (WheelKeyResult) obj;
            if (this.verdict != wheelKeyResult.verdict) {
                return false;
            }
            if (!Objects.equals(this.keyCode, wheelKeyResult.keyCode)) {
                return false;
            }
            if (!Objects.equals(this.stream, wheelKeyResult.stream)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null keyCode or stream contributes 0, so a result with both null hashes to
        // verdict.hashCode() · 961.
        int hashCode = this.verdict.hashCode() * 31;
        Integer keyCode = this.keyCode;
        int hashCode2 = (hashCode + (keyCode == null ? 0 : keyCode.hashCode())) * 31;
        Integer stream = this.stream;
        return hashCode2 + (stream != null ? stream.hashCode() : 0);
    }

    public final String toString() {
        return "WheelKeyResult(verdict=" + this.verdict + ", keyCode=" + this.keyCode + ", stream=" + this.stream + ")";
    }
}
