package com.evvelin.xcertplay.usbbt

/**
 * The defaults mean no wait in progress, nothing paged, no winner, monitor not armed.
 */
data class UsbBtReconnectStatus(
    val armed: Boolean = false,
    val waitingSinceMillis: Long? = null,
    val wifiOn: Boolean = false,
    val ssid: String? = null,
    val pages: Int = 0,
    val pagingNow: Boolean = false,
    val nextPageAtMillis: Long? = null,
    val dongle: UsbBtDongleState = UsbBtDongleState.OK,
    val wonBy: ReconnectPath? = null,
)
