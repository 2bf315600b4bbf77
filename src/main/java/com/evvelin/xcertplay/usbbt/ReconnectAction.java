package com.evvelin.xcertplay.usbbt;

/**
 * What the reconnect machine should do next.
 */
public enum ReconnectAction {
    /**
     * Declaration order fixes the ordinals, so keep it if ordinals are stored.
     */
    USE_IAP2,
    WAIT,
    OPEN_IAP2_ON_LINK,
    SECURE_LINK,
    DROP_LINK,
    PAGE,

    /** Ask the user to pair the iPhone with this device. */
    ASK_TO_PAIR,
}
