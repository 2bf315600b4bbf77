package com.evvelin.xcertplay.transport;

import java.util.Objects;

public final class NmeaLocationEncoder$NmeaCoordinate {
    public final String value;
    public final String hemisphere;

    /**
     * value must be non-null; hemisphere is stored unchecked.
     */
    public NmeaLocationEncoder$NmeaCoordinate(String value, String hemisphere) {
        Objects.requireNonNull(value, "value");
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
        if (!Objects.equals(this.value, that.value)) return false;
        if (!Objects.equals(this.hemisphere, that.hemisphere)) return false;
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
