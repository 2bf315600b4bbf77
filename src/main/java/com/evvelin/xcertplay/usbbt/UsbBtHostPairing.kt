package com.evvelin.xcertplay.usbbt

/**
 * Pairing state of a peer.
 */
enum class UsbBtHostPairing {
    NONE,

    PAIRING,

    /** The user has to confirm the shown number or passkey. */
    CONFIRMING,

    PAIRED,

    KEY_REUSED,

    /**
     * Set by a nonzero SimplePairingComplete status or by AuthenticationComplete.
     */
    FAILED,
}
