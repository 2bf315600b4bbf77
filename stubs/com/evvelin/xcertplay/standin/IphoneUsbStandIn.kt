// Stand-in for an iPhone on the car's USB port, as the app finds it (transport/IphoneUsbHost): an
// Apple USB device whose configurations list PTP, the iAP2 interface, usbmux and Apple USB
// Ethernet, and which answers the Apple vendor requests GET_MODE (0x45) and SET_MODE (0x52).
// Asked for mode 3 it leaves the bus and comes back at once, at a new address, with one more
// configuration that carries usbmux and CDC-NCM (control 2/13 with its Ethernet functional
// descriptor and MAC string, data 10 with a bulk alternate setting). Its usbmux endpoints (OUT
// 0x04, IN 0x85) run [mux]; its NCM data endpoints take what the app sends and send nothing. No
// phone is plugged into this host; the tests hand [device] and [open] to Robolectric's USB
// manager (src/test/java .../standin/StandInShadows.kt).
package com.evvelin.xcertplay.standin

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.ByteArrayOutputStream

class IphoneUsbStandIn(val productId: Int = 0x12A8) {
    /** The phone's side of usbmux; a test listens on its ports. */
    val mux = UsbMuxStandIn()

    /** The MAC that the NCM function names as its iMACAddress. */
    val ncmMac = byteArrayOf(0x02, 0x1A, 0x11, 0x3C, 0x5D, 0x7E)

    /** The Apple USB mode the phone is in (1 until the app asks for 3). */
    @Volatile
    var mode = 1
        private set

    /** The phone as it is on the bus now; a new object after each re-enumeration. */
    @Volatile
    var device: UsbDevice = build(address = 5)
        private set

    /** Told the old and the new device when the phone re-enumerates (the glue updates the USB manager). */
    @Volatile
    var onReenumerated: ((UsbDevice, UsbDevice) -> Unit)? = null

    /** Every control request the app made, as "type/request/value/index" in hex. */
    val controlRequests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Every interface claim the app made, as "id force=true|false" (force: kernel drivers detached first). */
    val claims: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Bytes the app sent on the NCM data interface. */
    @Volatile
    var ncmBytesReceived = 0L
        private set

    /** True while another app on the head unit holds the phone's USB open: the app's claims are refused. */
    @Volatile
    var heldByApp = false

    private var activeConfiguration = 1

    /** What UsbManager.openDevice gives for [device]: a connection to the phone as it is now. */
    fun open(): UsbDeviceConnection = Connection(device)

    /** Unplugged and plugged in again: the phone comes back in its first mode at a new address. */
    fun replug() = reenumerate(1)

    private fun reenumerate(newMode: Int) {
        val old = device
        mode = newMode
        activeConfiguration = 1
        device = build(address = (old.deviceName.substringAfterLast('/').toInt() + 1))
        onReenumerated?.invoke(old, device)
    }

    private fun build(address: Int): UsbDevice {
        val configurations = mutableListOf(
            configuration(1, ptp()),
            configuration(2, usbInterface(0, 0, 0xFF, 0xF0, 0x00, bulk(0x81), bulk(0x02)), usbInterface(1, 0, 0x03, 0, 0, interrupt(0x83))),
            configuration(3, ptp(), usbMux(1)),
            configuration(4, ptp(), usbMux(1), usbInterface(2, 0, 0xFF, 0xFD, 0x01, bulk(0x86), bulk(0x06))),
        )
        if (mode == 3) {
            configurations += configuration(
                5, ptp(), usbMux(1),
                usbInterface(2, 0, 0x02, 0x0D, 0x00, interrupt(0x86)),
                usbInterface(3, 0, 0x0A, 0x00, 0x01),
                usbInterface(3, 1, 0x0A, 0x00, 0x01, bulk(0x87), bulk(0x06)),
            )
        }
        return UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(address), APPLE_VENDOR_ID, productId, 0, 0, 0, "Apple Inc.", "iPhone", "18.00",
            configurations.toTypedArray(), SERIAL, false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?): String = SERIAL
        })
    }

    private fun ptp() = usbInterface(0, 0, 0x06, 0x01, 0x01, bulk(0x81), bulk(0x02), interrupt(0x83))

    private fun usbMux(id: Int) = usbInterface(id, 0, 0xFF, 0xFE, 0x02, bulk(0x85), bulk(0x04))

    private fun bulk(address: Int) = UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)

    private fun interrupt(address: Int) = UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8)

    private fun usbInterface(id: Int, alternate: Int, cls: Int, subclass: Int, protocol: Int, vararg endpoints: UsbEndpoint) =
        UsbInterface(id, alternate, null, cls, subclass, protocol).apply { setEndpoints(arrayOf(*endpoints)) }

    private fun configuration(id: Int, vararg interfaces: UsbInterface) =
        UsbConfiguration(id, null, 0xC0, 250).apply { setInterfaces(arrayOf(*interfaces)) }

    /** The device descriptor, then each configuration's interfaces, functional descriptors and endpoints. */
    private fun rawDescriptors(of: UsbDevice): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(18, 1, 0, 2, 0, 0, 0, 64, 0xAC.toByte(), 0x05, productId.toByte(), (productId ushr 8).toByte(), 0, 0x18, 1, 2, 3, of.configurationCount.toByte()))
        for (c in 0 until of.configurationCount) {
            val configuration = of.getConfiguration(c)
            out.write(byteArrayOf(9, 2, 0, 0, configuration.interfaceCount.toByte(), configuration.id.toByte(), 0, 0xC0.toByte(), 250.toByte()))
            for (i in 0 until configuration.interfaceCount) {
                val usbInterface = configuration.getInterface(i)
                out.write(byteArrayOf(9, 4, usbInterface.id.toByte(), usbInterface.alternateSetting.toByte(), usbInterface.endpointCount.toByte(),
                    usbInterface.interfaceClass.toByte(), usbInterface.interfaceSubclass.toByte(), usbInterface.interfaceProtocol.toByte(), 0))
                if (usbInterface.interfaceClass == 0x02 && usbInterface.interfaceSubclass == 0x0D) {
                    out.write(byteArrayOf(5, 0x24, 0x00, 0x10, 0x01))
                    out.write(byteArrayOf(5, 0x24, 0x06, usbInterface.id.toByte(), (usbInterface.id + 1).toByte()))
                    // Ethernet Networking: iMACAddress is string 5; max segment 1514.
                    out.write(byteArrayOf(13, 0x24, 0x0F, MAC_STRING.toByte(), 0, 0, 0, 0, 0xEA.toByte(), 0x05, 0, 0, 0))
                    out.write(byteArrayOf(6, 0x24, 0x1A, 0x00, 0x01, 0x00))
                }
                for (e in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(e)
                    out.write(byteArrayOf(7, 5, endpoint.address.toByte(), endpoint.attributes.toByte(),
                        endpoint.maxPacketSize.toByte(), (endpoint.maxPacketSize ushr 8).toByte(), endpoint.interval.toByte()))
                }
            }
        }
        return out.toByteArray()
    }

    /** A connection to [opened]; once the phone has re-enumerated, everything on it fails. */
    private inner class Connection(private val opened: UsbDevice) : UsbDeviceConnection(opened) {
        private fun gone() = device !== opened

        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
            controlTransfer(requestType, request, value, index, buffer, 0, length, timeout)

        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int {
            if (gone()) return -1
            controlRequests.add("%02x/%02x/%04x/%04x".format(requestType, request, value, index))
            val answer: ByteArray = when {
                requestType == 0xC0 && request == APPLE_GET_MODE -> byteArrayOf(mode.toByte(), mode.toByte(), mode.toByte(), 0)
                requestType == 0xC0 && request == APPLE_SET_MODE -> {
                    if (index !in 1..4) return -1
                    reenumerate(index)
                    byteArrayOf(0)
                }
                requestType == 0x80 && request == 0x08 -> byteArrayOf(activeConfiguration.toByte())
                requestType == 0x80 && request == 0x06 && value == 0x0300 -> byteArrayOf(4, 3, 0x09, 0x04)
                requestType == 0x80 && request == 0x06 && value == (0x0300 or MAC_STRING) -> {
                    val text = ncmMac.joinToString("") { "%02X".format(it.toInt() and 0xFF) }.toByteArray(Charsets.UTF_16LE)
                    byteArrayOf((text.size + 2).toByte(), 3) + text
                }
                else -> return -1
            }
            val count = minOf(length, answer.size)
            if (buffer != null) answer.copyInto(buffer, offset, 0, count)
            return count
        }

        override fun setConfiguration(configuration: UsbConfiguration): Boolean {
            if (gone()) return false
            if ((0 until opened.configurationCount).none { opened.getConfiguration(it).id == configuration.id }) return false
            activeConfiguration = configuration.id
            return true
        }

        override fun getRawDescriptors(): ByteArray = rawDescriptors(opened)

        override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
            claims.add("${intf.id} force=$force")
            return !gone() && !heldByApp
        }

        override fun releaseInterface(intf: UsbInterface): Boolean = !gone()

        override fun setInterface(intf: UsbInterface): Boolean = !gone()

        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            bulkTransfer(endpoint, buffer, 0, length, timeout)

        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            if (gone()) return -1
            return when (endpoint.address) {
                0x04 -> { mux.fromHost(buffer.copyOfRange(offset, offset + length)); length }
                0x85 -> mux.toHost(buffer, offset, length, timeout)
                0x06 -> { ncmBytesReceived += length; length }
                else -> {
                    // Nothing comes in on the other endpoints.
                    Thread.sleep(timeout.coerceIn(0, 50).toLong())
                    -1
                }
            }
        }

        override fun close() {}
    }

    companion object {
        const val APPLE_VENDOR_ID = 0x05AC
        private const val APPLE_GET_MODE = 0x45
        private const val APPLE_SET_MODE = 0x52
        private const val MAC_STRING = 5
        private const val SERIAL = "00008030-STANDIN0000001E"
    }
}
