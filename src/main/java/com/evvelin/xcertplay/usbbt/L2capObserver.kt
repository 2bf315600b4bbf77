/*
 * Holds a UsbBtHost reference and declares no behaviour of its own.
 */
package com.evvelin.xcertplay.usbbt

class L2capObserver(val host: UsbBtHost)
