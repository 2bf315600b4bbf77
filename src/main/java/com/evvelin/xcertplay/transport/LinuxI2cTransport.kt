package com.evvelin.xcertplay.transport

import java.io.Closeable

/**
 * An I2C bus of this head unit, opened as /dev/i2c-N (UsbBluetoothHci.open) and driven through
 * the native xcertplay_i2c library by its file descriptor [fd].
 */
class LinuxI2cTransport(private val fd: Int) : I2cTransport, Closeable {
    @Volatile
    private var closed = false

    @Synchronized
    @Throws(I2cTransportException::class)
    override fun transaction(address7: Int, write: ByteArray, readLength: Int): ByteArray {
        UsbBluetoothHci.validateTransaction(address7, write, readLength)
        if (closed) throw I2cTransportException.DeviceUnavailable("I2C device is closed", null)
        return try {
            LinuxI2cNative.INSTANCE.transaction(fd, address7, write, readLength)
        } catch (error: LinuxI2cNativeException) {
            throw UsbBluetoothHci.mapNativeError(error)
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        LinuxI2cNative.INSTANCE.close(fd)
    }

    companion object {
        /** The only device paths opened: /dev/i2c- and the bus number. */
        @JvmField
        val I2C_DEVICE_PATH = Regex("/dev/i2c-[0-9]+")

        init {
            // NativeLinuxI2cBridge loads the library when it is first touched; a missing library
            // then fails the first native call instead of this class.
            try {
                Class.forName(NativeLinuxI2cBridge::class.java.name)
            } catch (_: Throwable) {
            }
        }
    }
}
