/*
 * Holds one shared reconnect status and tells registered listeners whenever a change yields a
 * different value. Every write goes through the synchronized update, which derives the next status
 * from the current one, drops unchanged results and then publishes.
 */
package com.evvelin.xcertplay.usbbt

import java.util.concurrent.CopyOnWriteArraySet

object UsbBtReconnectMonitor {
    @Volatile var status = UsbBtReconnectStatus()
        private set

    val listeners = CopyOnWriteArraySet<(UsbBtReconnectStatus) -> Unit>()

    fun dongle(state: UsbBtDongleState) {
        update { copy(dongle = state) }
    }

    @Synchronized
    fun update(block: UsbBtReconnectStatus.() -> UsbBtReconnectStatus): UsbBtReconnectStatus {
        val next = status.block()
        // Data-class equality means listeners hear only real changes.
        if (next == status) return next
        status = next
        // A listener that throws is ignored, so the others still receive the new status.
        for (listener in listeners) runCatching { listener(next) }
        return next
    }
}
