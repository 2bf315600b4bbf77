package com.evvelin.xcertplay.transport;

import kotlin.ExceptionsKt;

public final class NmeaLocationEncoder$NmeaCoordinate {
    public final String value;
    public final String hemisphere;

    /**
     * value must be non-null; hemisphere is stored unchecked.
     */
    public NmeaLocationEncoder$NmeaCoordinate(String value, String hemisphere) {
        ExceptionsKt.checkNotNullParameter("value", value);
        this.value = value;
        this.hemisphere = hemisphere;
    }

    /**
     * Equal only when both value and hemisphere strings match.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NmeaLocationEncoder$NmeaCoordinate)) return false;
        NmeaLocationEncoder$NmeaCoordinate that = (NmeaLocationEncoder$NmeaCoordinate) other;
        if (!ExceptionsKt.areEqual(this.value, that.value)) return false;
        if (!ExceptionsKt.areEqual(this.hemisphere, that.hemisphere)) return false;
        return true;
    }

    /**
     * Hash combines value, then hemisphere, with multiplier 31.
     */
    public int hashCode() {
        int result = this.value.hashCode();
        result = (result * 31) + this.hemisphere.hashCode();
        return result;
    }

    public String toString() {
        return "NmeaCoordinate(value=" + this.value + ", hemisphere=" + this.hemisphere + ")";
    }
}
