package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.usbbt.RfcommDlc

/** Wait state holding an open RFCOMM stream. */
class UsbBtWaitBluetooth(val stream: RfcommDlc) : UsbBtWait()
