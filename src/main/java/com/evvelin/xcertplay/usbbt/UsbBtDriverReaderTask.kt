/*
 * Sets the framing for one reader: kind 0 reads events with a 2-byte header and one-byte length
 * (at most 257 bytes), and other kinds read ACL with a 4-byte header (at most 65 539).
 */
package com.evvelin.xcertplay.usbbt

class UsbBtDriverReaderTask(private val driver: UsbBtDriver, private val kind: Int) : Runnable {
    override fun run() = when (kind) {
        0 -> driver.readLoop(driver.events, UsbBtDriver.StreamAssembler(2, 257) { it[1].toInt() and 0xFF }, true)
        else -> driver.readLoop(
            driver.aclIn,
            UsbBtDriver.StreamAssembler(4, 65539) { (it[2].toInt() and 0xFF) or ((it[3].toInt() and 0xFF) shl 8) },
            false,
        )
    }
}
