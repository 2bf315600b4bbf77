package com.evvelin.xcertplay.transport;

/**
 * Source of vehicle status signals for the transport layer.
 */
public interface VehicleStatusProvider {
}
