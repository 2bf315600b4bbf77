// Stand-in for a USB Bluetooth dongle (a BR/EDR controller on USB, device class E0/01/01): the
// UsbDevice that the USB host lists, with its HCI interface (interrupt IN endpoint for HCI events,
// bulk IN/OUT pair for ACL data; HCI commands go in class control transfers), and a fake USB
// connection that plays the controller. Every HCI command gets its Command Complete or Command
// Status event (with the version, features, BD_ADDR, buffer-size and TX-power return parameters);
// ACL data from the host gets Number Of Completed Packets and goes to the phone (UsbBtDonglePhone)
// that a test or the start run brings near. It records what the host sent; it runs none of the
// app's host stack. Under Robolectric the connection is handed out by UsbManager.openDevice through
// the test helper StandInUsbManagerShadow (src/test/java).
package com.evvelin.xcertplay.standin

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Parcelable
import java.util.ArrayDeque

class UsbBtDongle(
    /** The controller's own BD_ADDR, as a 48-bit number (00:1A:7D:DA:71:13). */
    val address: Long = 0x001A7DDA7113L,
    val deviceName: String = "/dev/bus/usb/001/007",
) {
    // Read Local Version Information: HCI/LMP 9 (Core 5.0), manufacturer 10.
    var hciVersion = 9
    var hciRevision = 0x0C5C
    var lmpVersion = 9
    var manufacturer = 10
    var lmpSubversion = 0x2031
    var features = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0x8F.toByte(), 0xFE.toByte(), 0xDB.toByte(), 0xFF.toByte(), 0x5B, 0x87.toByte())
    // Read Buffer Size: ACL data length and packet count the host may have in flight.
    var aclDataLength = 310
    var aclPackets = 10
    /** True: claimInterface is refused, as when the head unit's kernel driver keeps the dongle. */
    @Volatile var refuseClaim = false

    val events = UsbEndpoint(0x81, 0x03, 16, 1)
    val aclIn = UsbEndpoint(0x82, 0x02, 64, 0)
    val aclOut = UsbEndpoint(0x02, 0x02, 64, 0)
    val hciInterface = UsbInterface(0, 0, "Bluetooth HCI", 0xE0, 0x01, 0x01).apply {
        setEndpoints(arrayOf<Parcelable>(events, aclIn, aclOut))
    }
    val device: UsbDevice = UsbDevice.Builder(
        deviceName, 0x0A12, 0x0001, 0xE0, 0x01, 0x01, "Stand-in", "USB Bluetooth dongle (stand-in)", "2.00",
        arrayOf(UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf<Parcelable>(hciInterface)) }),
        "STANDIN0001", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?): String = "STANDIN0001"
    })

    /** Every HCI command packet the host sent, in order (opcode LE, length, parameters). */
    val commands: MutableList<ByteArray> = java.util.Collections.synchronizedList(ArrayList())
    /** Every ACL packet the host sent, in order. */
    val aclSent: MutableList<ByteArray> = java.util.Collections.synchronizedList(ArrayList())
    /** Scan enable the host last wrote (bit 0 inquiry scan, bit 1 page scan). */
    @Volatile var scanEnable = 0
    @Volatile var localName: String? = null

    /** The phone that is near (connecting to the host, or answering its pages); null when none. */
    @Volatile var phone: UsbBtDonglePhone? = null
    @Volatile private var waiting: UsbBtDonglePhone? = null
    private val lock = Object()
    private val eventQueue = ArrayDeque<ByteArray>()
    private val aclQueue = ArrayDeque<ByteArray>()
    @Volatile private var open: Connection? = null

    fun opcodes(): List<Int> = synchronized(commands) { commands.map { u16(0, it) } }

    /** Hands out the fake connection; the previous one stops answering. */
    fun openConnection(): UsbDeviceConnection {
        open?.closed = true
        synchronized(lock) { eventQueue.clear(); aclQueue.clear(); lock.notifyAll() }
        return Connection().also { open = it }
    }

    /** Brings [phone] near without connecting: it answers the host's page (Create Connection). */
    fun phoneNear(phone: UsbBtDonglePhone) {
        this.phone = phone
        phone.dongle = this
    }

    /** Brings [phone] near and lets it connect to the host; false when the host does not page-scan. */
    fun phoneConnects(phone: UsbBtDonglePhone): Boolean {
        phoneNear(phone)
        if ((scanEnable and 0x02) == 0) return false
        phone.state = "requested"
        // Connection Request: BD_ADDR, class of device (3 bytes), link type 1 (ACL).
        event(0x04, addr(phone.address) + byteArrayOf(phone.classOfDevice.toByte(), (phone.classOfDevice shr 8).toByte(), (phone.classOfDevice shr 16).toByte(), 1))
        return true
    }

    /**
     * Brings [phone] near to connect as soon as the host turns page scan on (at once when it already
     * scans), as a phone waiting for the accessory does.
     */
    fun phoneWaiting(phone: UsbBtDonglePhone) {
        phoneNear(phone)
        waiting = phone
        if ((scanEnable and 0x02) != 0) connectWaiting()
    }

    private fun connectWaiting() {
        val p = waiting ?: return
        waiting = null
        phoneConnects(p)
    }

    /** The phone leaves: its link drops with reason 0x13 (remote user terminated). */
    fun phoneDisconnects() {
        val p = phone ?: return
        if (p.handle != 0) event(0x05, byteArrayOf(0) + le16(p.handle) + byteArrayOf(0x13))
        p.reset()
    }

    internal fun event(code: Int, params: ByteArray) = push(eventQueue, byteArrayOf(code.toByte(), params.size.toByte()) + params)

    internal fun acl(handle: Int, l2cap: ByteArray) = push(aclQueue, le16(handle or 0x2000) + le16(l2cap.size) + l2cap)

    private fun push(queue: ArrayDeque<ByteArray>, bytes: ByteArray) = synchronized(lock) {
        queue.addLast(bytes)
        lock.notifyAll()
    }

    private fun complete(opcode: Int, ret: ByteArray) = event(0x0E, byteArrayOf(1) + le16(opcode) + ret)

    private fun status(opcode: Int, status: Int) = event(0x0F, byteArrayOf(status.toByte(), 1) + le16(opcode))

    /** One HCI command from the host: its answer, and what the phone does next. */
    private fun onCommand(packet: ByteArray) {
        commands += packet
        if (packet.size < 3) return
        val opcode = u16(0, packet)
        val p = packet.copyOfRange(3, minOf(packet.size, 3 + (packet[2].toInt() and 0xFF)))
        val phone = phone
        when (opcode) {
            0x0C03 -> { scanEnable = 0; phone?.reset(); complete(opcode, byteArrayOf(0)) } // Reset
            0x1001 -> complete(opcode, byteArrayOf(0, hciVersion.toByte()) + le16(hciRevision) + byteArrayOf(lmpVersion.toByte()) + le16(manufacturer) + le16(lmpSubversion))
            0x1003 -> complete(opcode, byteArrayOf(0) + features)
            0x1009 -> complete(opcode, byteArrayOf(0) + addr(address))
            0x1005 -> complete(opcode, byteArrayOf(0) + le16(aclDataLength) + byteArrayOf(64) + le16(aclPackets) + le16(8))
            0x0C58 -> complete(opcode, byteArrayOf(0, 4)) // inquiry response TX power: 4 dBm
            0x0C1A -> {
                scanEnable = p.getOrElse(0) { 0 }.toInt()
                complete(opcode, byteArrayOf(0))
                if ((scanEnable and 0x02) != 0) connectWaiting()
            }
            0x0C13 -> { localName = String(p, Charsets.UTF_8).substringBefore('\u0000'); complete(opcode, byteArrayOf(0)) }
            0x0C01, 0x0C24, 0x0C43, 0x0C45, 0x0C47, 0x0C52, 0x0C56, 0x080F -> complete(opcode, byteArrayOf(0))
            // Link key / PIN / IO capability / confirmation / passkey replies: status and BD_ADDR.
            0x040B, 0x040C, 0x040E, 0x042B, 0x042C, 0x042D, 0x042F -> {
                complete(opcode, byteArrayOf(0) + p.copyOf(6))
                if (phone != null && p.size >= 6 && lAddr(p) == phone.address) phone.onReply(opcode, p)
            }
            // Commands answered by Command Status, their outcome following as its own event.
            0x0405, 0x0406, 0x0409, 0x040A, 0x0411, 0x0413, 0x0419 -> {
                status(opcode, 0)
                onLinkCommand(opcode, p, phone)
            }
            else -> complete(opcode, byteArrayOf(0x01)) // unknown HCI command
        }
    }

    private fun onLinkCommand(opcode: Int, p: ByteArray, phone: UsbBtDonglePhone?) {
        val ours = phone != null && p.size >= 6 && lAddr(p) == phone.address
        val onLink = phone != null && phone.handle != 0 && p.size >= 2 && (u16(0, p) and 0xFFF) == phone.handle
        when (opcode) {
            0x0405 -> if (ours && phone!!.answersPage) phone.connected(false) // Create Connection
                else event(0x03, byteArrayOf(0x04, 0, 0) + p.copyOf(6) + byteArrayOf(1, 0)) // page timeout
            0x0409 -> if (ours && phone!!.state == "requested") phone.connected(true) // Accept
            0x040A -> if (ours) { // Reject: the reason comes back as the status
                event(0x03, byteArrayOf(p.getOrElse(6) { 0x0D }, 0, 0) + p.copyOf(6) + byteArrayOf(1, 0))
                phone!!.reset()
            }
            0x0406 -> if (onLink) { // Disconnect: terminated by the local host
                event(0x05, byteArrayOf(0) + le16(phone!!.handle) + byteArrayOf(0x16))
                phone.reset()
            }
            0x0411 -> if (onLink) phone!!.hostAuthenticates() // Authentication Requested
            0x0413 -> if (onLink) event(0x08, byteArrayOf(0) + le16(phone!!.handle) + byteArrayOf(p.getOrElse(2) { 1 }))
            0x0419 -> if (ours) { // Remote Name Request
                val name = phone!!.name.toByteArray(Charsets.UTF_8).copyOf(248)
                event(0x07, byteArrayOf(0) + p.copyOf(6) + name)
            } else {
                event(0x07, byteArrayOf(0x04) + p.copyOf(6) + ByteArray(248))
            }
        }
    }

    /** One ACL packet from the host: its buffer comes back at once, the data goes to the phone. */
    private fun onAcl(packet: ByteArray) {
        aclSent += packet
        if (packet.size < 4) return
        val handle = u16(0, packet) and 0xFFF
        event(0x13, byteArrayOf(1) + le16(handle) + le16(1))
        val phone = phone
        if (phone != null && phone.handle == handle) phone.onAcl(u16(0, packet) shr 12 and 3, packet.copyOfRange(4, packet.size))
    }

    /** The USB connection the host opens: class control transfers carry commands, bulk transfers ACL and events. */
    inner class Connection : UsbDeviceConnection(device) {
        @Volatile var closed = false

        override fun claimInterface(intf: UsbInterface?, force: Boolean): Boolean = !closed && !refuseClaim

        override fun releaseInterface(intf: UsbInterface?): Boolean = true

        override fun setInterface(intf: UsbInterface?): Boolean = true

        override fun getFileDescriptor(): Int = -1

        override fun close() {
            closed = true
            synchronized(lock) { lock.notifyAll() }
        }

        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
            controlTransfer(requestType, request, value, index, buffer, 0, length, timeout)

        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int {
            // Only the HCI command request (class, host to device) is understood.
            if (closed || requestType != 0x20 || buffer == null) return -1
            onCommand(buffer.copyOfRange(offset, offset + length))
            return length
        }

        override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, length: Int, timeout: Int): Int =
            bulkTransfer(endpoint, buffer, 0, length, timeout)

        override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int {
            if (closed || endpoint == null || buffer == null) return -1
            if (endpoint.address == aclOut.address) {
                onAcl(buffer.copyOfRange(offset, offset + length))
                return length
            }
            val queue = when (endpoint.address) {
                events.address -> eventQueue
                aclIn.address -> aclQueue
                else -> return -1
            }
            // Waits up to the timeout for data; a packet longer than the transfer is split, as USB
            // splits it into max-packet-size pieces.
            val deadline = System.currentTimeMillis() + timeout
            synchronized(lock) {
                while (queue.isEmpty() && !closed) {
                    val left = deadline - System.currentTimeMillis()
                    if (timeout > 0 && left <= 0) return -1
                    lock.wait(if (timeout > 0) left else 0)
                }
                if (closed) return -1
                val head = queue.removeFirst()
                val n = minOf(length, head.size, endpoint.maxPacketSize)
                System.arraycopy(head, 0, buffer, offset, n)
                if (n < head.size) queue.addFirst(head.copyOfRange(n, head.size))
                return n
            }
        }
    }

    internal companion object {
        fun u16(i: Int, b: ByteArray): Int = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

        fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())

        /** A BD_ADDR on the wire: six bytes, least significant first. */
        fun addr(v: Long) = ByteArray(6) { (v ushr (8 * it)).toByte() }

        fun lAddr(b: ByteArray): Long = (5 downTo 0).fold(0L) { acc, i -> (acc shl 8) or (b[i].toLong() and 0xFF) }
    }
}
