// Stand-in for a head unit's I2C bus as the kernel's i2c-dev driver shows it (/dev/i2c-N), with the
// coprocessor stand-ins on it. It answers the three calls of the app's native library
// (transport/LinuxI2cNative: open, transaction, close) the way the driver does, with errno codes
// in LinuxI2cNativeException. The host has neither the bus nor the library; a Robolectric shadow of
// LinuxI2cNative in the tests forwards to this class.
package com.evvelin.xcertplay.standin

import com.evvelin.xcertplay.transport.LinuxI2cNativeException

/** The bus at [path] with [chips] on it. */
class LinuxI2cBusStandIn(vararg val chips: MfiCoprocessorStandIn, val path: String = "/dev/i2c-1") {
    private val open = HashSet<Int>()
    private var nextFd = 40

    /** open(2) of the device node: a new descriptor, or ENOENT for another path. */
    @Synchronized
    fun open(devicePath: String): Int {
        if (devicePath != path) throw LinuxI2cNativeException(ENOENT, "$devicePath: No such file or directory")
        val fd = nextFd++
        open.add(fd)
        return fd
    }

    /**
     * One I2C_RDWR: a write message (when [write] is not empty) and a read message of
     * [readLength] bytes (when not 0) to [address7], joined by a repeated start. A device that does
     * not acknowledge its address fails the whole call with EREMOTEIO, as most adapters report it.
     */
    fun transaction(fd: Int, address7: Int, write: ByteArray, readLength: Int): ByteArray {
        synchronized(this) {
            if (fd !in open) throw LinuxI2cNativeException(EBADF, "Bad file descriptor")
        }
        val chip = chips.firstOrNull { it.address7 == address7 }
        if (chip == null || !chip.acknowledges(address7)) {
            throw LinuxI2cNativeException(EREMOTEIO, "Remote I/O error")
        }
        if (write.isNotEmpty()) chip.write(write)
        return ByteArray(readLength) { chip.readAt(it) }
    }

    @Synchronized
    fun close(fd: Int) {
        open.remove(fd)
    }

    private companion object {
        const val ENOENT = 2
        const val EBADF = 9
        const val EREMOTEIO = 121
    }
}
