/*
 * Owns a claimed USB Bluetooth HCI interface and connects it to UsbBtHost. open() finds and claims
 * the interface, builds the driver, then starts both reader threads before host.start(). Each
 * reader runs readLoop, which cuts bulk reads into whole HCI packets with StreamAssembler. Events
 * go to host.onEvent; ACL packets go through the host's reassembler to L2CAP, under the host's
 * lock. Outbound commands and ACL leave through the host's Transport: they are moved to a shared
 * writer thread when called from the main thread, and serialized on writeLock. stop() runs once
 * and ends by resetting the dongle and handing the interface back to the kernel.
 */
package com.evvelin.xcertplay.usbbt

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.evvelin.xcertplay.CarPlayMediaKeysListener
import com.evvelin.xcertplay.transport.LegacyUsbfs
import com.evvelin.xcertplay.transport.UsbBluetoothHci
import java.util.concurrent.Executors

/**
 * Runs the HCI conversation with a claimed USB Bluetooth dongle on two
 * reader threads: one for the event endpoint, one for inbound ACL.
 *
 * **Teardown.** `stop()` sends `HCI_Reset` (so the dongle stops emitting),
 * releases the interface, asks the native helper to re-attach the kernel
 * driver, and closes the connection.
 */
class UsbBtDriver(
    val connection: UsbDeviceConnection,
    val iface: UsbInterface,
    val events: UsbEndpoint,
    val aclIn: UsbEndpoint,
    val aclOut: UsbEndpoint,
    identity: UsbBtIdentity,
    store: PreferencesLinkKeyStore,
    services: Map<Int, L2capService>,
) {
    /**
     * Command sends, ACL sends and the reset in stop() all take this lock, so only one outbound
     * transfer uses the connection at a time.
     */
    val writeLock = Any()

    /**
     * Cleared by stop(), or by a reader after repeated endpoint failures. Both readers see it
     * within one 500 ms transfer timeout.
     */
    @Volatile
    var running = true

    /**
     * Set only once, under the driver's monitor in stop(). Deferred sends check it to skip work
     * that was queued before teardown.
     */
    @Volatile
    var closed = false

    @Volatile
    var externalListener: CarPlayMediaKeysListener? = null

    var lastLogged: String? = null

    /**
     * The Transport tags packets with kind 0 for commands and 1 for ACL so UsbBtHostSendTask picks
     * the right endpoint. The host reads time from elapsedRealtime and logs to logcat under TAG.
     */
    val host: UsbBtHost =
        UsbBtHost(
            identity,
            store,
            object : UsbBtHost.Transport {
                override fun sendCommand(packet: ByteArray) = offMain(UsbBtHostSendTask(this@UsbBtDriver, packet, 0))

                override fun sendAcl(packet: ByteArray) = offMain(UsbBtHostSendTask(this@UsbBtDriver, packet, 1))
            },
            SystemClock::elapsedRealtime,
            services,
        ).apply { log = { message: String -> Log.i(TAG, message) } }

    /**
     * The threads are created here but started only by open(). Being daemons, they do not keep the
     * process alive.
     */
    val eventThread = Thread(UsbBtDriverReaderTask(this, 0), "usb-bt-events").apply { isDaemon = true }
    val aclThread = Thread(UsbBtDriverReaderTask(this, 1), "usb-bt-acl").apply { isDaemon = true }

    // Sends issued from the main thread are handed to the writer thread;
    // anything else runs in place.
    private fun offMain(block: () -> Unit) {
        // Blocking bulk transfers must stay off the main thread. Queued blocks are wrapped in
        // UsbBtDeferredTask, which drops them once closed is set.
        if (Looper.getMainLooper()?.thread === Thread.currentThread()) {
            hciWriter.execute(UsbBtDeferredTask(this, 0, block))
            return
        }
        block()
    }

    /**
     * Loops until running clears. Each positive read is fed to the assembler. Every whole packet
     * is then either decoded as an event, logged and passed to host.onEvent, or decoded as ACL and
     * routed onward only if its handle is in host.connections. On the events thread, host.tick()
     * runs about once per second, because the 500 ms transfer timeout keeps the loop turning even
     * when the dongle is quiet.
     */
    fun readLoop(ep: UsbEndpoint, assembler: StreamAssembler, isEvents: Boolean) {
        val buf = ByteArray(ep.maxPacketSize.coerceAtLeast(16))
        var failures = 0
        var lastTickMs = 0L
        var lastDataMs = System.nanoTime()
        while (running) {
            val n = connection.bulkTransfer(ep, buf, buf.size, 500)
            // Checked again after the blocking transfer, so data that arrives after stop() cleared
            // running is not processed.
            if (!running) break
            if (n > 0) {
                failures = 0
                lastDataMs = System.nanoTime()
                // copyOf(n) hands over only the bytes actually received, because buf is reused on
                // the next read.
                for (msg in assembler.feed(buf.copyOf(n))) {
                    if (isEvents) {
                        val ev = decodeEvent(msg) ?: continue
                        when (ev) {
                            is HciEvent.CommandComplete ->
                                if (ev.status != 0) Log.i(TAG, "command 0x%04x status 0x%02x".format(ev.opcode, ev.status))
                            is HciEvent.CommandStatus ->
                                if (ev.status != 0) Log.i(TAG, "command 0x%04x status 0x%02x".format(ev.opcode, ev.status))
                            is HciEvent.NumberOfCompletedPackets,
                            is HciEvent.Other,
                            -> {}
                            // BD_ADDRs are only ever logged redacted.
                            is HciEvent.ConnectionRequest ->
                                Log.i(TAG, "connection request ${ev.addr.redacted()} cod=0x%06x link=%d".format(ev.classOfDevice, ev.linkType))
                            is HciEvent.ConnectionComplete ->
                                Log.i(TAG, "connection complete ${ev.addr.redacted()} status=0x%02x".format(ev.status))
                            is HciEvent.DisconnectionComplete ->
                                Log.i(TAG, "disconnected status=0x%02x reason=0x%02x".format(ev.status, ev.reason))
                            is HciEvent.IoCapabilityResponse ->
                                Log.i(TAG, "peer io=%d auth=0x%02x".format(ev.ioCapability, ev.authRequirements))
                            is HciEvent.UserConfirmationRequest ->
                                Log.i(TAG, "user confirmation request (number on screen)")
                            is HciEvent.SimplePairingComplete ->
                                Log.i(TAG, "simple pairing complete status=0x%02x".format(ev.status))
                            is HciEvent.LinkKeyNotification ->
                                Log.i(TAG, "link key stored type=${ev.keyType}")
                            is HciEvent.AuthenticationComplete -> Log.i(TAG, "authentication complete status=0x%02x".format(ev.status))
                            is HciEvent.EncryptionChange -> Log.i(TAG, "encryption status=0x%02x on=${ev.enabled}".format(ev.status))
                            is HciEvent.RemoteNameRequestComplete -> Log.i(TAG, "remote name status=0x%02x".format(ev.status))
                            else -> {
                                Log.i(TAG, ev.javaClass.simpleName)
                            }
                        }
                        // Every decoded event reaches the host after the logging switch, including
                        // the ones that log nothing.
                        host.onEvent(ev)
                    } else {
                        // The host's monitor is held while its connections, reassembler and L2CAP
                        // layer are touched from this thread.
                        synchronized(host) {
                            val packet = decodeAcl(msg)
                            if (packet != null && host.connections.containsKey(packet.handle)) {
                                val frame = host.reassembler.accept(packet)
                                if (frame != null) host.l2cap.onFrame(packet.handle, frame)
                            }
                        }
                    }
                }
            } else if (n < 0) {
                // Example: 21 failures, each within 300 ms of the previous failure or data, raise
                // the count to 21 and end the loop. One failure that arrives 400 ms after the last
                // one resets the count to 0.
                val now = System.nanoTime()
                // Only failures in quick succession count; a quiet gap resets the tally.
                if ((now - lastDataMs) / 1_000_000 > 300) failures = 0 else failures++
                if (failures > 20) {
                    Log.w(TAG, (if (isEvents) "event" else "ACL") + " endpoint keeps failing; dongle gone?")
                    // The host reports the lost dongle. Clearing running also stops the other
                    // reader at its next check, but stop() is not called from here.
                    host.fail()
                    running = false
                    return
                }
                lastDataMs = now
            }
            if (isEvents) {
                // lastTickMs starts at 0, so the first pass on the events thread always ticks.
                val now = System.nanoTime() / 1_000_000
                if (now - lastTickMs >= 1000) {
                    host.tick()
                    lastTickMs = now
                }
            }
        }
    }

    /**
     * The 4-byte header holds a 12-bit handle, two flag bits above it, and a little-endian 16-bit
     * length. Example: 0B 20 05 00 gives handle 0x00B, flags 2 and a 5-byte payload. Short packets
     * return null, and bytes past 4+len are ignored.
     */
    private fun decodeAcl(packet: ByteArray): HciAcl.Packet? {
        if (packet.size < 4) return null
        val handleAndFlags = packet.u16(0)
        val len = packet.u16(2)
        if (packet.size < 4 + len) return null
        return HciAcl.Packet(handleAndFlags and 0xFFF, packet.copyOfRange(4, 4 + len), (handleAndFlags ushr 12) and 3)
    }

    /**
     * The header is one code byte and one length byte. Input shorter than the header or the
     * declared length returns null. Trailing bytes are ignored.
     */
    private fun decodeEvent(packet: ByteArray): HciEvent? {
        if (packet.size < 2) return null
        val code = packet[0].toInt() and 0xFF
        val len = packet[1].toInt() and 0xFF
        if (packet.size < 2 + len) return null
        val p = packet.copyOfRange(2, 2 + len)
        return try {
            decodeParams(code, p)
        } catch (e: IndexOutOfBoundsException) {
            null // malformed event from the dongle: drop it, stay alive
        }
    }

    /**
     * Maps each HCI event code to an HciEvent by reading little-endian fields at fixed offsets.
     * Each case returns null when the parameters are shorter than its fixed part. Connection
     * handles are masked to 12 bits, and unknown codes become Other carrying the raw parameters.
     */
    private fun decodeParams(
        code: Int,
        p: ByteArray,
    ): HciEvent? =
        when (code) {
            0x0F -> if (p.size >= 4) HciEvent.CommandStatus(p.u8(0), p.u8(1), p.u16(2)) else null
            // Bytes 1–2 are the opcode, which is passed last; the return parameters start at
            // offset 3.
            0x0E -> {
                if (p.size < 3) null else HciEvent.CommandComplete(p.u8(0), p.copyOfRange(3, p.size), p.u16(1))
            }
            0x05 -> if (p.size >= 4) HciEvent.DisconnectionComplete(p.u8(0), p.u16(1) and 0xFFF, p.u8(3)) else null
            0x03 ->
                if (p.size >= 11) {
                    HciEvent.ConnectionComplete(
                        p.u8(0),
                        p.u16(1) and 0xFFF,
                        p.addr(3),
                        p.u8(9),
                        p.u8(10) != 0,
                    )
                } else {
                    null
                }
            0x06 -> if (p.size >= 3) HciEvent.AuthenticationComplete(p.u8(0), p.u16(1) and 0xFFF) else null
            // The class of device is 24 bits: 16 from offset 6 plus byte 8 shifted left by 16.
            // Example: 0C 02 5A gives 0x5A020C.
            0x04 -> if (p.size >= 10) HciEvent.ConnectionRequest(p.addr(0), p.u16(6) or (p.u8(8) shl 16), p.u8(9)) else null
            0x10 -> if (p.size >= 1) HciEvent.HardwareError(p.u8(0)) else null
            0x13 -> numberOfCompletedPackets(p)
            0x08 -> if (p.size >= 4) HciEvent.EncryptionChange(p.u8(0), p.u16(1) and 0xFFF, p.u8(3) != 0) else null
            // Secure Simple Pairing events.
            0x31 -> if (p.size >= 6) HciEvent.IoCapabilityRequest(p.addr(0)) else null
            0x32 -> if (p.size >= 9) HciEvent.IoCapabilityResponse(p.addr(0), p.u8(6), p.u8(7) != 0, p.u8(8)) else null
            // The 32-bit numeric value follows the 6-byte address and is built from two
            // little-endian halves.
            0x33 -> if (p.size >= 10) HciEvent.UserConfirmationRequest(p.u16(6) or (p.u16(8) shl 16), p.addr(0)) else null
            0x34 -> if (p.size >= 6) HciEvent.UserPasskeyRequest(p.addr(0)) else null
            0x36 -> if (p.size >= 7) HciEvent.SimplePairingComplete(p.u8(0), p.addr(1)) else null
            0x3b -> if (p.size >= 10) HciEvent.UserPasskeyNotification(p.u16(6) or (p.u16(8) shl 16), p.addr(0)) else null
            // Bytes 6–21 are the 16-byte link key, and byte 22 is the key type.
            0x18 -> if (p.size >= 23) HciEvent.LinkKeyNotification(p.addr(0), p.copyOfRange(6, 22), p.u8(22)) else null
            0x16 -> if (p.size >= 6) HciEvent.PinCodeRequest(p.addr(0)) else null
            0x17 -> if (p.size >= 6) HciEvent.LinkKeyRequest(p.addr(0)) else null
            0x07 -> {
                if (p.size < 7) {
                    null
                } else {
                    // Name runs from offset 7 up to the first NUL.
                    var len = 0
                    // With no NUL present, the name runs to the end of the parameters. String()
                    // decodes it with the platform default charset.
                    while (7 + len < p.size && p[7 + len].toInt() != 0) len++
                    HciEvent.RemoteNameRequestComplete(p.u8(0), p.addr(1), String(p, 7, len))
                }
            }
            else -> HciEvent.Other(code, p)
        }

    /**
     * Only the first call does any work. When readers are still running, the caller blocks for 300
     * ms plus up to 1.5 s per join. If a reader already cleared running after failures,
     * host.stop() and the delay are skipped.
     */
    fun stop() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        if (running) {
            // Orderly quiesce: stop the host, give in-flight commands a
            // moment, then cut the dongle.
            host.stop()
            Thread.sleep(300)
        }
        running = false
        // Never join the current thread: stop() run from an endpoint loop
        // thread must not wait on itself.
        val me = Thread.currentThread()
        if (me !== eventThread) runCatching { eventThread.join(1500) }
        if (me !== aclThread) runCatching { aclThread.join(1500) }
        synchronized(writeLock) {
            // The reset is sent under writeLock, after the readers have been joined, so it cannot
            // interleave with a queued send. Any error from it is ignored.
            runCatching { UsbBluetoothHci.sendCommand(connection, HciCommands.command(HciCommands.RESET)) }
        }
        runCatching { connection.releaseInterface(iface) }
        // A return of 0 means re-attached, any other value is reported as an errno, and a thrown
        // error is reported as no native helper.
        val helper =
            runCatching { LegacyUsbfs.connectKernelDriver(connection.fileDescriptor, iface.id) }
                .fold(
                    onSuccess = { if (it == 0) "kernel driver re-attached" else "USBDEVFS_CONNECT errno=$it" },
                    onFailure = { "no native helper (${it.javaClass.simpleName})" },
                )
        runCatching { connection.close() }
        Log.i(TAG, "stopped; interface #${iface.id} released ($helper)")
    }

    /**
     * Cuts a byte stream into whole packets: [headerSize] header bytes, then
     * the payload whose length [payloadLength] reads from the header.
     */
    class StreamAssembler(
        private val headerSize: Int,
        private val maxSize: Int,
        private val payloadLength: (ByteArray) -> Int,
    ) {
        /**
         * Holds bytes across calls until a whole packet is present; each packet always starts at
         * offset 0.
         */
        private var pending = ByteArray(0)

        /**
         * Appends chunk, returns every complete packet in order, and keeps the remainder for the
         * next call. Example with header 2 and max 257: 0E 04 01 03 0C 00 0F gives a total of 6,
         * emits the first six bytes and keeps 0F. payloadLength receives the whole pending array,
         * so it must read only header bytes.
         */
        fun feed(chunk: ByteArray): List<ByteArray> {
            if (chunk.isEmpty()) return emptyList()
            pending += chunk
            val out = ArrayList<ByteArray>()
            while (pending.size >= headerSize) {
                val total = payloadLength(pending) + headerSize
                // Everything held is dropped, including any later packets. Framing then depends on
                // the next chunk starting at a packet boundary.
                if (total > maxSize) {
                    // Impossible length: the stream is out of sync, drop what is held.
                    pending = ByteArray(0)
                    break
                }
                if (pending.size < total) break
                out.add(pending.copyOfRange(0, total))
                pending = pending.copyOfRange(total, pending.size)
            }
            return out
        }
    }

    /**
     * Result of open(). Only Started carries a driver, and that driver needs stop() later.
     */
    sealed class OpenResult {
        data object NoDongle : OpenResult()

        class NeedsPermission(val device: UsbDevice) : OpenResult()

        /**
         * Returned only when even a forced claim was refused.
         */
        class DrivenByKernel(val evidence: UsbBtClaimPolicy.Evidence) : OpenResult()

        class Failed(val reason: String) : OpenResult()

        class Started(val driver: UsbBtDriver) : OpenResult()
    }

    companion object {
        private const val TAG = "RenbeDorUsbBt"

        /** Single thread that takes HCI sends off the main thread, in FIFO order. */
        private val hciWriter =
            Executors.newSingleThreadExecutor { r -> Thread(r, "usb-bt-writer").apply { isDaemon = true } }

        /**
         * Finds the first attached dongle with an HCI interface, claims that interface (forcing
         * the kernel's driver off it when [forceClaim] is armed), starts both reader threads and
         * the host's init sequence. Every status the host publishes goes to [onStatus].
         */
        fun open(
            manager: UsbManager,
            identity: UsbBtIdentity,
            store: PreferencesLinkKeyStore,
            services: Map<Int, L2capService>,
            onStatus: (Status) -> Unit,
            forceClaim: Boolean,
        ): OpenResult {
            // Picks the first device, in deviceList's iteration order, that has an HCI interface.
            val device = manager.deviceList.values.firstOrNull { UsbBluetoothHci.hciInterface(it) != null }
                ?: return OpenResult.NoDongle
            val iface = UsbBluetoothHci.hciInterface(device) ?: return OpenResult.NoDongle
            val endpoints = UsbBluetoothHci.endpointsOf(iface) ?: return OpenResult.NoDongle
            val aclIn = endpoints.aclIn
            val aclOut = endpoints.aclOut
            if (aclIn == null || aclOut == null) {
                return OpenResult.Failed("interface #${iface.id} has no bulk ACL endpoint pair")
            }
            // Permission is checked after the endpoints, so a dongle without an ACL pair yields
            // Failed even when permission is missing.
            if (!manager.hasPermission(device)) return OpenResult.NeedsPermission(device)
            val connection = manager.openDevice(device) ?: return OpenResult.Failed("openDevice returned null")
            if (!connection.claimInterface(iface, forceClaim)) {
                runCatching { connection.close() }
                // Refused even with force: the head unit's own Bluetooth driver keeps the dongle.
                if (forceClaim) return OpenResult.DrivenByKernel(UsbBtClaimPolicy.Evidence(iface.id, device.deviceName))
                return OpenResult.Failed("claimInterface(#${iface.id}, force=false) refused")
            }
            return try {
                // The interface's control endpoint is the one read for events.
                val driver = UsbBtDriver(connection, iface, endpoints.control, aclIn, aclOut, identity, store, services)
                // The listener is set before any thread starts, so no status is missed.
                driver.host.listener = onStatus
                Log.i(TAG, "interface #${iface.id} claimed (force=$forceClaim); starting the HCI init sequence")
                // The readers start before host.start(), so replies to the init commands are read
                // as they arrive.
                driver.eventThread.start()
                driver.aclThread.start()
                driver.host.start()
                OpenResult.Started(driver)
            } catch (e: RuntimeException) {
                runCatching { connection.releaseInterface(iface) }
                runCatching { connection.close() }
                OpenResult.Failed(e.javaClass.simpleName + ": " + e.message)
            }
        }
    }

    /** Number Of Completed Packets: a handle count, then (handle, packets) 16-bit pairs. */
    private fun numberOfCompletedPackets(p: ByteArray): HciEvent? {
        // Expects 1 + 4 bytes per handle. Example: 01 0B 00 02 00 gives handle 0x00B with 2
        // packets. A repeated handle keeps the later count.
        if (p.isEmpty() || p.size < 1 + 4 * p.u8(0)) return null
        val completed = LinkedHashMap<Int, Int>()
        for (i in 0 until p.u8(0)) completed[p.u16(1 + 4 * i) and 0xFFF] = p.u16(3 + 4 * i)
        return HciEvent.NumberOfCompletedPackets(completed)
    }

    private fun ByteArray.u8(i: Int) = this[i].toInt() and 0xFF

    /**
     * Little-endian: bytes 34 12 give 0x1234.
     */
    private fun ByteArray.u16(i: Int): Int = (u8(i)) or (u8(i + 1) shl 8)

    /**
     * On the wire the address is little-endian. Reading from byte 5 down leaves byte 0 lowest.
     * Example: 01 02 03 04 05 06 gives 0x060504030201.
     */
    private fun ByteArray.addr(i: Int): BdAddr {
        var l = 0L
        for (k in 5 downTo 0) l = (l shl 8) or (u8(i + k).toLong())
        return BdAddr(l)
    }
}
