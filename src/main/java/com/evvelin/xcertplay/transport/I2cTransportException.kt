package com.evvelin.xcertplay.transport

import java.io.IOException

/** An I2C transaction failed: either the bus refused it ([Nack]) or the device is gone. */
sealed class I2cTransportException(message: String, cause: Throwable?) : IOException(message, cause) {
    class Nack(message: String, val kind: I2cNackKind, cause: Throwable? = null) : I2cTransportException(message, cause)

    class DeviceUnavailable(message: String, cause: Throwable?) : I2cTransportException(message, cause)
}
