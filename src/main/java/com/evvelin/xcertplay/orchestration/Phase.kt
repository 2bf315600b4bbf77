package com.evvelin.xcertplay.orchestration

/**
 * Lifecycle phase of the CarPlay controller.
 */
enum class Phase {
    IDLE,
    /**
     * A CH341 session opened outside this phase is closed unused.
     */
    MFI,
    WIRELESS,
    IPHONE,
    REENUMERATION,
    DATAPATHS,
    CONTROL,
}
