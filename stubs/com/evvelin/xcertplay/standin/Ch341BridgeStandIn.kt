// Stand-in for a CH341 USB-to-I2C bridge (vendor 0x1A86, product 0x5512) with coprocessor
// stand-ins on its I2C side. It is the USB device as the app finds it ([device]: one interface,
// bulk OUT 0x02, bulk IN 0x82, interrupt IN 0x81) and the opened device ([connection]), whose
// bulk transfers run the bridge's I2C stream commands against the chips; [open] opens it again. No bridge is plugged into
// this host; the tests hand [device] to Robolectric's USB manager and [connection] to the app
// (src/test/java .../standin/StandInShadows.kt).
package com.evvelin.xcertplay.standin

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.ByteArrayOutputStream

/**
 * The bridge and the [chips] on its bus. Each bulk OUT packet is a stream command: 0xAA, then
 * 0x74 start, 0x75 stop, 0x6N clock speed, 0x80 one byte out with its acknowledge bit answered
 * (0x00 acknowledged, 0x80 not), 0x80|n n bytes out unanswered, 0xC0|n n bytes in (0xC0 one),
 * 0x00 end of packet. A write message reaches the chip at the next start or stop; bytes read from
 * an address nobody acknowledged are 0xFF, as the bus's pull-ups give them. Answers wait for the
 * bulk IN transfers.
 */
class Ch341BridgeStandIn(vararg val chips: MfiCoprocessorStandIn, deviceName: String = "/dev/bus/usb/001/009") {
    val bulkIn = UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)
    val bulkOut = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)
    val usbInterface = UsbInterface(0, 0, null, 0xFF, 0x01, 0x02).apply {
        setEndpoints(arrayOf(bulkIn, bulkOut, UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)))
    }
    val device: UsbDevice = UsbDevice.Builder(
        deviceName, VENDOR_ID, PRODUCT_ID, 0xFF, 0, 0, null, null, "3.04",
        arrayOf(UsbConfiguration(1, null, 0x80, 48).apply { setInterfaces(arrayOf(usbInterface)) }),
        null, false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?): String? = null
    })

    /** The opened bridge: what UsbManager.openDevice gives for [device]. */
    val connection: UsbDeviceConnection = Connection()

    /** The bridge opened again after an earlier connection was closed (as a new openDevice gives it). */
    fun open(): UsbDeviceConnection = Connection()

    /** Every bulk OUT packet the app sent, in order. */
    val packets: MutableList<ByteArray> = java.util.Collections.synchronizedList(ArrayList())

    private val lock = java.lang.Object()
    private val answers = ByteArrayOutputStream()
    private var pendingAnswers = ByteArray(0)
    private var expectAddress = false
    private var addressed: MfiCoprocessorStandIn? = null
    private var reading = false
    private var readOffset = 0
    private val message = ByteArrayOutputStream()

    private inner class Connection : UsbDeviceConnection(device) {
        @Volatile
        private var closed = false

        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            bulkTransfer(endpoint, buffer, 0, length, timeout)

        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            if (closed) return -1
            return if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                stream(buffer.copyOfRange(offset, offset + length))
                length
            } else {
                answer(buffer, offset, length, timeout)
            }
        }

        override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = !closed && intf.id == 0

        override fun releaseInterface(intf: UsbInterface): Boolean = !closed

        override fun close() {
            closed = true
        }
    }

    private fun stream(packet: ByteArray) {
        packets.add(packet)
        synchronized(lock) {
            if (packet.isEmpty() || packet[0] != 0xAA.toByte()) return
            var i = 1
            while (i < packet.size) {
                val command = packet[i].toInt() and 0xFF
                when {
                    command == 0x00 -> break
                    command == 0x74 -> { endMessage(); expectAddress = true; i += 1 }
                    command == 0x75 -> { endMessage(); i += 1 }
                    command and 0xF0 == 0x60 -> i += 1
                    command and 0xE0 == 0x80 -> {
                        val count = command and 0x1F
                        if (count == 0) {
                            val acknowledged = out(packet.getOrElse(i + 1) { 0 })
                            answers.write(if (acknowledged) 0x00 else 0x80)
                            i += 2
                        } else {
                            for (k in 1..count) out(packet.getOrElse(i + k) { 0 })
                            i += 1 + count
                        }
                    }
                    command and 0xE0 == 0xC0 -> {
                        repeat(maxOf(1, command and 0x1F)) {
                            val chip = addressed
                            answers.write(if (chip != null && reading) chip.readAt(readOffset++).toInt() else 0xFF)
                        }
                        i += 1
                    }
                    else -> i += 1
                }
            }
            lock.notifyAll()
        }
    }

    /** One byte onto the bus; whether it was acknowledged. */
    private fun out(byte: Byte): Boolean {
        if (expectAddress) {
            expectAddress = false
            val address = (byte.toInt() and 0xFF) ushr 1
            val chip = chips.firstOrNull { it.address7 == address }
            addressed = if (chip != null && chip.acknowledges(address)) chip else null
            reading = byte.toInt() and 1 == 1
            readOffset = 0
            message.reset()
            return addressed != null
        }
        if (addressed == null || reading) return false
        message.write(byte.toInt())
        return true
    }

    private fun endMessage() {
        val chip = addressed
        if (chip != null && !reading && message.size() > 0) chip.write(message.toByteArray())
        message.reset()
        addressed = null
    }

    private fun answer(buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        synchronized(lock) {
            val until = System.currentTimeMillis() + maxOf(timeout, 1)
            while (pendingAnswers.isEmpty() && answers.size() == 0) {
                val wait = until - System.currentTimeMillis()
                if (wait <= 0) return -1
                lock.wait(wait)
            }
            pendingAnswers += answers.toByteArray()
            answers.reset()
            val count = minOf(length, pendingAnswers.size)
            pendingAnswers.copyInto(buffer, offset, 0, count)
            pendingAnswers = pendingAnswers.copyOfRange(count, pendingAnswers.size)
            return count
        }
    }

    companion object {
        const val VENDOR_ID = 0x1A86
        const val PRODUCT_ID = 0x5512
    }
}
