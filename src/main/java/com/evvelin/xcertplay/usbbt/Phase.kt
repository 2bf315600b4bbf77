package com.evvelin.xcertplay.usbbt

/** Where the host side is in its lifecycle. */
enum class Phase { IDLE, STARTING, DISCOVERABLE, FAILED, STOPPED }
