package com.evvelin.xcertplay.transport;

/**
 * Source of vehicle status signals for the transport layer.
 */
public interface VehicleStatusProvider {
    /** The car's current range and battery readings, or null while it has none. */
    VehicleStatusSnapshot snapshot();
}
