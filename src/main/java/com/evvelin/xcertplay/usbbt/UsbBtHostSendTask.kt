package com.evvelin.xcertplay.usbbt

import android.util.Log
import com.evvelin.xcertplay.transport.UsbBluetoothHci

class UsbBtHostSendTask(private val driver: UsbBtDriver, private val data: ByteArray, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> run {
        // Serialized against ACL sends through the shared write lock.
        val sent = synchronized(driver.writeLock) { UsbBluetoothHci.sendCommand(driver.connection, data) }
        if (sent < 0) {
            val p = data
            // The opcode is the first two bytes, little-endian. Example: 03 0C gives 0x0c03.
            Log.w("RenbeDorUsbBt", "command 0x%04x send failed".format((p[0].toInt() and 0xFF) or (p[1].toInt() shl 8 and 0xFF00)))
        }
            }
            else -> run {
        // Serialized with command sends: one bulk transfer at a time.
        val sent = synchronized(driver.writeLock) { driver.connection.bulkTransfer(driver.aclOut, data, data.size, 1000) }
        if (sent < 0) Log.w("RenbeDorUsbBt", "ACL send failed (${data.size} bytes)")
            }
        }
    }
}
