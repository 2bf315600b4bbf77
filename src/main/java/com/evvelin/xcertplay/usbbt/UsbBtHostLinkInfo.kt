/*
 * Immutable value tying a connection handle to its peer and encryption state.
 */
package com.evvelin.xcertplay.usbbt

data class LinkInfo(
    val handle: Int,
    val address: BdAddr,
    val encrypted: Boolean,
)
