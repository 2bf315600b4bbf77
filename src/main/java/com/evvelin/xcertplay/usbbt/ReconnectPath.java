package com.evvelin.xcertplay.usbbt;

/**
 * Which path the reconnect machine has just taken.
 */
public enum ReconnectPath {
    /**
     * Ordinals follow declaration order, so append new paths at the end.
     */
    WIFI,

    BLUETOOTH_PAGE,

    BLUETOOTH_EXISTING_LINK,

    /** The iPhone opened a new connection of its own. */
    IPHONE_OPENED,
}
