/*
 * Immutable pairing of a required gear with a list of speed samples, with value equality over
 * both.
 */
package com.evvelin.xcertplay.transport;

import java.util.List;

import java.util.Objects;

/**
 * Gear together with the collected speed samples.
 */
public final class VehicleSpeedReading {
    public final VehicleGear gear;
    public final List<VehicleSpeedSample> samples;

    public VehicleSpeedReading(VehicleGear gear, List<VehicleSpeedSample> samples) {
        // Rejects a null gear with a NullPointerException naming "gear", which lets hashCode call
        // gear.hashCode without a check.
        Objects.requireNonNull(gear, "gear");
        this.gear = gear;
        this.samples = samples;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VehicleSpeedReading)) return false;
        VehicleSpeedReading that = (VehicleSpeedReading) o;
        // Enum constants are singletons, so an identity comparison is enough.
        if (this.gear != that.gear) return false;
        // List equality compares the samples in order, using each sample's equals.
        if (!Objects.equals(this.samples, that.samples)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = gear.hashCode();
        result = result * 31 + samples.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "VehicleSpeedReading(gear=" + gear + ", samples=" + samples + ")";
    }
}
