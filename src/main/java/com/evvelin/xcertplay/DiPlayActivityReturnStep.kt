/*
 * Enumerates four steps: hotspot, iPhone pairing, Bluetooth permission and location.
 */
package com.evvelin.xcertplay

enum class ReturnStep {
    HOTSPOT,
    PAIR_IPHONE,
    BLUETOOTH_PERMISSION,
    LOCATION
}
