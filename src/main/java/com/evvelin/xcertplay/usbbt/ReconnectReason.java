package com.evvelin.xcertplay.usbbt;

/**
 * Why a reconnect was started.
 */
public enum ReconnectReason {
    /**
     * Declaration order fixes the ordinals, so add new reasons last.
     */
    START,
    RESTART,
    IPHONE_CLOSED,
    LINK_LOST,
    OPEN_TIMED_OUT,
    TICK,
}
