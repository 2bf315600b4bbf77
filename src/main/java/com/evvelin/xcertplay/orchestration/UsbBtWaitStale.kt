/*
 * Stale wait state, with two separate instances told apart by identity.
 */
package com.evvelin.xcertplay.orchestration

class UsbBtWaitStale : UsbBtWait() {
    companion object {
        @JvmField val INSTANCE = UsbBtWaitStale()
        @JvmField val ALTERNATE_INSTANCE = UsbBtWaitStale()
    }
}
