package com.evvelin.xcertplay.orchestration

/** What a wireless start waits on from the USB Bluetooth dongle. */
abstract class UsbBtWait
