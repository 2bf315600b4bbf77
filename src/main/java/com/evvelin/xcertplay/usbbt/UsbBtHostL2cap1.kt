package com.evvelin.xcertplay.usbbt

/**
 * Keeps the host it was built for; nothing else is held.
 */
class UsbBtHostL2cap1(val host: UsbBtHost)
