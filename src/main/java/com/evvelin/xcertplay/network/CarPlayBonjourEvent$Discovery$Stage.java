package com.evvelin.xcertplay.network;

/** CarPlay Bonjour discovery stages reported by {@link CarPlayBonjourEvent$Discovery}. */
public enum CarPlayBonjourEvent$Discovery$Stage {

    /**
     * Carried by a Discovery event together with its address counts.
     */
    ADDED,

    NO_MATCHING_ADDRESS,

    INVALID_PORT
}
