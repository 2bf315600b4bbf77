// Stand-in for a phone near the USB Bluetooth dongle (UsbBtDongle), as the dongle's controller sees
// it: it connects to the host (or answers the host's page), pairs by Secure Simple Pairing (link
// key request, IO capability exchange, user confirmation, link key notification, encryption), then
// does what an iPhone does to reach an iAP2 accessory: L2CAP to SDP (PSM 1), a Service Search
// Attribute request for the accessory's iAP2 UUID, the RFCOMM channel read from the answer, L2CAP
// to RFCOMM (PSM 3), SABM/UA on DLCI 0, parameter negotiation, SABM/UA and modem status on the
// channel, then UIH data. It records what the host said at each step; it checks none of it. Given
// [iap2], each channel it opens carries the iPhone's iAP2 side (an IphoneIap2StandIn) to the host.
package com.evvelin.xcertplay.standin

import com.evvelin.xcertplay.standin.UsbBtDongle.Companion.addr
import com.evvelin.xcertplay.standin.UsbBtDongle.Companion.le16
import com.evvelin.xcertplay.standin.UsbBtDongle.Companion.u16
import java.io.ByteArrayOutputStream
import java.util.UUID

class UsbBtDonglePhone(
    /** The phone's BD_ADDR as a 48-bit number (F0:99:B6:12:34:56). */
    val address: Long = 0xF099B6123456L,
    val name: String = "Phone (stand-in)",
    /** Class of device: phone, smartphone, with networking/audio/telephony service bits. */
    val classOfDevice: Int = 0x5A020C,
    /** The six-digit value both sides show for numeric comparison. */
    val numericValue: Int = 123456,
    /** The service record the phone looks for over SDP (the iAP2 accessory UUID). */
    val serviceUuid: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff"),
    /** After pairing: query SDP and open RFCOMM on its own. */
    val openIap2: Boolean = true,
    /** Answers the host's page (Create Connection) when it knows a key for the host. */
    val answersPage: Boolean = true,
    /** Sent as UIH data once the RFCOMM channel is open. */
    val firstData: ByteArray? = null,
    /** The iPhone's iAP2 side for each open RFCOMM channel (started), or none. */
    val iap2: (() -> IphoneIap2StandIn)? = null,
) {
    internal var dongle: UsbBtDongle? = null
    @Volatile var state = "away"
    @Volatile var handle = 0
    /** The link key the phone keeps for the host (after pairing or given beforehand). */
    @Volatile var linkKey: ByteArray? = null
    @Volatile var hostIoCapability = -1
    /** The RFCOMM channel the host's SDP answer named; -1 before. */
    @Volatile var rfcommChannel = -1
    /** The host's SDP answer (attribute lists, continuations joined). */
    val sdpAnswer = ByteArrayOutputStream()
    /** Bytes the host sent on the open RFCOMM channel. */
    val received = ByteArrayOutputStream()
    /** What happened, in order ("connected", "paired", "sdp", "rfcomm open", ...). */
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private var hostAuthenticating = false
    private var partial: ByteArrayOutputStream? = null
    private var identifier = 1
    private var hostCid = 0
    private var localCid = 0
    private var configuredByHost = false
    private var configuredByUs = false
    private var dlci = 0
    private val unsent = ArrayList<ByteArray>()
    @Volatile private var link: IphoneIap2StandIn? = null

    private fun note(what: String) { log += what; state = what }

    internal fun reset() {
        handle = 0; hostAuthenticating = false; partial = null; hostCid = 0; localCid = 0; dlci = 0
        link?.close(); link = null
        if (state != "away") note("disconnected")
    }

    /** Connection Complete: the link is up ([incoming]: the phone asked, else the host paged). */
    internal fun connected(incoming: Boolean) {
        val d = dongle ?: return
        handle = 0x000B
        d.event(0x03, byteArrayOf(0) + le16(handle) + addr(address) + byteArrayOf(1, 0))
        note("connected")
        // A phone that connects secures the link at once: the controller asks the host for a key.
        if (incoming) d.event(0x17, addr(address))
    }

    /** The host asked to authenticate the link: the controller asks it for the key. */
    internal fun hostAuthenticates() {
        hostAuthenticating = true
        dongle?.event(0x17, addr(address))
    }

    /** The host answered an event about this phone ([opcode], its parameters [p], BD_ADDR first). */
    internal fun onReply(opcode: Int, p: ByteArray) {
        val d = dongle ?: return
        when (opcode) {
            0x040B -> { // Link Key Request Reply: the key matches the phone's, or the link fails
                val ok = linkKey?.contentEquals(p.copyOfRange(6, 22)) == true
                if (hostAuthenticating) {
                    hostAuthenticating = false
                    d.event(0x06, byteArrayOf(if (ok) 0 else 0x05) + le16(handle))
                } else if (ok) {
                    encrypted()
                } else {
                    d.event(0x05, byteArrayOf(0) + le16(handle) + byteArrayOf(0x05)); reset()
                }
            }
            0x040C -> if (hostAuthenticating) { // no key on the host
                hostAuthenticating = false
                d.event(0x06, byteArrayOf(0x06) + le16(handle))
            } else {
                d.event(0x31, addr(address)) // IO Capability Request
            }
            0x042B -> { // IO Capability Request Reply: the phone's own (DisplayYesNo, MITM), then the number
                hostIoCapability = p[6].toInt() and 0xFF
                d.event(0x32, addr(address) + byteArrayOf(1, 0, 0x03))
                d.event(0x33, addr(address) + le16(numericValue) + le16(numericValue ushr 16))
                note("confirming")
            }
            0x042C -> { // confirmed: pairing completes, the key is handed over, the phone encrypts
                d.event(0x36, byteArrayOf(0) + addr(address))
                // A fixed key made from the phone's address (a real controller derives it from the pairing).
                val key = ByteArray(16) { (address ushr (8 * (it % 6)) xor (it * 37).toLong()).toByte() }
                linkKey = key
                // Key type 5 (authenticated) when the host could compare numbers, else 4.
                d.event(0x18, addr(address) + key + byteArrayOf(if (hostIoCapability == 3) 4 else 5))
                note("paired")
                encrypted()
            }
            0x042D -> { // refused: pairing fails and the phone drops the link
                d.event(0x36, byteArrayOf(0x05) + addr(address))
                d.event(0x05, byteArrayOf(0) + le16(handle) + byteArrayOf(0x05))
                note("refused"); reset()
            }
        }
    }

    private fun encrypted() {
        dongle?.event(0x08, byteArrayOf(0) + le16(handle) + byteArrayOf(1))
        note("encrypted")
        if (openIap2) connectL2cap(1, 0x0040)
    }

    // ---- L2CAP ----

    private fun l2cap(cid: Int, payload: ByteArray) = dongle?.acl(handle, le16(payload.size) + le16(cid) + payload)

    private fun signal(code: Int, body: ByteArray, id: Int = identifier++) =
        l2cap(1, byteArrayOf(code.toByte(), id.toByte()) + le16(body.size) + body)

    private fun connectL2cap(psm: Int, cid: Int) {
        localCid = cid; hostCid = 0; configuredByHost = false; configuredByUs = false
        signal(0x02, le16(psm) + le16(cid))
    }

    /** An ACL packet from the host: fragments are joined into L2CAP frames by the L2CAP length. */
    internal fun onAcl(boundary: Int, data: ByteArray) {
        val frame = if (boundary == 1) partial?.apply { write(data) } ?: return else ByteArrayOutputStream().apply { write(data) }
        partial = frame
        val bytes = frame.toByteArray()
        if (bytes.size < 4 || bytes.size < 4 + u16(0, bytes)) return
        partial = null
        val cid = u16(2, bytes)
        val payload = bytes.copyOfRange(4, 4 + u16(0, bytes))
        if (cid == 1) onSignal(payload) else if (cid == localCid) {
            if (localCid == 0x0040) onSdp(payload) else onRfcomm(payload)
        }
    }

    private fun onSignal(s: ByteArray) {
        var i = 0
        while (i + 4 <= s.size) {
            val code = s[i].toInt() and 0xFF
            val id = s[i + 1].toInt() and 0xFF
            val b = s.copyOfRange(i + 4, minOf(s.size, i + 4 + u16(i + 2, s)))
            i += 4 + b.size
            when (code) {
                0x03 -> if (b.size >= 8 && u16(2, b) == localCid) { // Connection Response
                    if (u16(4, b) == 1) continue // pending
                    if (u16(4, b) != 0) { note("l2cap refused ${u16(4, b)}"); continue }
                    hostCid = u16(0, b)
                    signal(0x04, le16(hostCid) + le16(0) + byteArrayOf(0x01, 2) + le16(672)) // MTU 672
                }
                0x04 -> if (b.size >= 4) { // Configure Request: accepted as sent
                    signal(0x05, le16(hostCid) + le16(0) + le16(0), id)
                    configuredByHost = true; opened()
                }
                0x05 -> if (b.size >= 6 && u16(4, b) == 0) { configuredByUs = true; opened() } // Configure Response
                0x06 -> if (b.size >= 4) { // Disconnection Request
                    signal(0x07, b.copyOf(4), id)
                    if (u16(0, b) == localCid) localCid = 0
                }
                0x07 -> if (localCid == 0x0040 && openIap2 && rfcommChannel > 0) connectL2cap(3, 0x0041) // SDP closed: RFCOMM next
                0x02 -> signal(0x03, le16(0) + b.copyOfRange(2, 4) + le16(0x0002) + le16(0), id) // the phone serves no PSM here
                0x08 -> signal(0x09, b, id) // echo
                0x0A -> signal(0x0B, b.copyOf(2) + le16(1), id) // information: not supported
            }
        }
    }

    private fun opened() {
        if (!configuredByHost || !configuredByUs) return
        if (localCid == 0x0040) { note("sdp"); sdpRequest(byteArrayOf(0)) }
        else if (localCid == 0x0041) { note("rfcomm session"); rfcomm(0, 0x2F, true) } // SABM on DLCI 0
    }

    // ---- SDP ----

    private fun sdpRequest(continuation: ByteArray) {
        val uuid = java.nio.ByteBuffer.allocate(16).putLong(serviceUuid.mostSignificantBits).putLong(serviceUuid.leastSignificantBits).array()
        // Service Search Attribute: the UUID, at most 0x0400 bytes, attributes 0x0000-0xFFFF.
        val params = byteArrayOf(0x35, 17, 0x1C) + uuid + byteArrayOf(0x04, 0x00, 0x35, 5, 0x0A, 0, 0, 0xFF.toByte(), 0xFF.toByte()) + continuation
        l2cap(hostCid, byteArrayOf(0x06, 0, 1, (params.size shr 8).toByte(), params.size.toByte()) + params)
    }

    private fun onSdp(p: ByteArray) {
        if (p.size < 7 || p[0].toInt() != 0x07) { note("sdp error"); disconnectL2cap(); return }
        val count = ((p[5].toInt() and 0xFF) shl 8) or (p[6].toInt() and 0xFF)
        sdpAnswer.write(p, 7, count)
        val continuation = p.copyOfRange(7 + count, p.size)
        if (continuation.isNotEmpty() && continuation[0].toInt() != 0) { sdpRequest(continuation); return }
        // The RFCOMM protocol descriptor: UUID16 0x0003, then the channel as UINT8.
        val a = sdpAnswer.toByteArray()
        rfcommChannel = (0 until a.size - 4).firstOrNull { a[it].toInt() == 0x19 && a[it + 1].toInt() == 0 && a[it + 2].toInt() == 3 && a[it + 3].toInt() == 0x08 }
            ?.let { a[it + 4].toInt() and 0xFF } ?: -1
        note("sdp answered, channel $rfcommChannel")
        disconnectL2cap()
    }

    private fun disconnectL2cap() = signal(0x06, le16(hostCid) + le16(localCid))

    // ---- RFCOMM (the phone starts the session, so its commands carry C/R = 1) ----

    private fun rfcomm(dlci: Int, control: Int, pf: Boolean, info: ByteArray = ByteArray(0), credits: Int? = null, command: Boolean = true) {
        val header = byteArrayOf(((dlci shl 2) or (if (command) 2 else 0) or 1).toByte(), (control or (if (pf || credits != null) 0x10 else 0)).toByte()) +
            (if (info.size <= 0x7F) byteArrayOf(((info.size shl 1) or 1).toByte()) else byteArrayOf((info.size shl 1).toByte(), (info.size shr 7).toByte()))
        // FCS: CRC-8 (x^8 + x^2 + x + 1, reflected) over address and control, and the length too except on UIH.
        var r = 0xFF
        for (b in header.copyOf(if (control == 0xEF) 2 else header.size)) {
            r = r xor (b.toInt() and 0xFF)
            repeat(8) { r = if ((r and 1) != 0) (r ushr 1) xor 0xE0 else r ushr 1 }
        }
        l2cap(hostCid, header + (credits?.let { byteArrayOf(it.toByte()) } ?: ByteArray(0)) + info + byteArrayOf((0xFF - r).toByte()))
    }

    private fun mcc(type: Int, command: Boolean, value: ByteArray) =
        rfcomm(0, 0xEF, false, byteArrayOf(((type shl 2) or (if (command) 2 else 0) or 1).toByte(), ((value.size shl 1) or 1).toByte()) + value)

    /** Sends [data] on the open RFCOMM channel as UIH frames (kept until the channel opens). */
    fun send(data: ByteArray) {
        if (state != "rfcomm open") { synchronized(unsent) { unsent += data }; return }
        data.toList().chunked(120).forEach { rfcomm(dlci, 0xEF, false, it.toByteArray()) }
    }

    private fun onRfcomm(f: ByteArray) {
        if (f.size < 4) return
        val frameDlci = (f[0].toInt() and 0xFF) shr 2
        val control = f[1].toInt() and 0xEF
        val long = (f[2].toInt() and 1) == 0
        val length = ((f[2].toInt() and 0xFF) shr 1) or (if (long) (f[3].toInt() and 0xFF) shl 7 else 0)
        var start = if (long) 4 else 3
        if (control == 0xEF && frameDlci != 0 && (f[1].toInt() and 0x10) != 0) start++ // credits
        val info = f.copyOfRange(minOf(start, f.size), minOf(start + length, f.size))
        when {
            frameDlci == 0 && control == 0x63 -> { // UA: session open; negotiate the channel (credit-based, 7 credits)
                dlci = rfcommChannel shl 1
                mcc(0x20, true, byteArrayOf(dlci.toByte(), 0xF0.toByte(), 7, 0) + le16(127) + byteArrayOf(0, 7))
            }
            frameDlci == 0 && control == 0xEF && info.size >= 2 -> {
                val type = (info[0].toInt() and 0xFF) shr 2
                val command = (info[0].toInt() and 2) != 0
                val value = info.copyOfRange(2, minOf(info.size, 2 + ((info[1].toInt() and 0xFF) shr 1)))
                if (type == 0x20 && !command) rfcomm(dlci, 0x2F, true) // PN answered: SABM on the channel
                else if (command) mcc(type, false, value) // MSC and the rest: answered with their value
            }
            frameDlci == dlci && control == 0x63 -> { // UA: the channel is open
                note("rfcomm open")
                mcc(0x38, true, byteArrayOf(((dlci shl 2) or 3).toByte(), 0x8D.toByte()))
                firstData?.let { send(it) }
                iap2?.invoke()?.let { phone ->
                    link = phone
                    // What the phone's iAP2 writes goes out on the channel while it is open.
                    Thread({
                        while (link === phone) {
                            val bytes = phone.appSide.recv(65535, 1_000L) ?: continue
                            if (bytes.isEmpty()) break
                            send(bytes)
                        }
                    }, "usb-bt-phone-iap2").apply { isDaemon = true }.start()
                }
                synchronized(unsent) { unsent.toList().also { unsent.clear() } }.forEach { send(it) }
            }
            frameDlci == dlci && control == 0x0F -> note("rfcomm refused")
            frameDlci == dlci && control == 0xEF && info.isNotEmpty() -> {
                synchronized(received) { received.write(info) }
                link?.let { runCatching { it.appSide.send(info) } }
                rfcomm(dlci, 0xEF, false, credits = 1) // one credit back per frame taken
            }
            frameDlci == dlci && control == 0x43 -> { rfcomm(dlci, 0x63, true, command = false); note("rfcomm closed"); link?.close(); link = null }
        }
    }
}
