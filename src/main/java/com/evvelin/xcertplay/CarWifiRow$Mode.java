package com.evvelin.xcertplay;

/**
 * The kind of Wi-Fi connection the car Wi-Fi row shows.
 */
public enum CarWifiRow$Mode {
    /**
     * Declaration order fixes ordinal(), so reordering changes every later ordinal.
     */
    SYSTEM,
    P2P,
    LOCAL_ONLY,
    OTHER;

    CarWifiRow$Mode() {}
}
