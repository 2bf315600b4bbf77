package com.evvelin.xcertplay.transport

/** One I2C bus: a combined write-then-read transaction with a 7-bit device address. */
interface I2cTransport {
    /** Writes [write] (may be empty), then reads [readLength] bytes (may be 0) and returns them. */
    @Throws(I2cTransportException::class)
    fun transaction(address7: Int, write: ByteArray, readLength: Int): ByteArray
}
