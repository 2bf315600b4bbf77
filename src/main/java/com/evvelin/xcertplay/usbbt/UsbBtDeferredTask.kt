/*
 * Runs one of three worker bodies picked by kind, casting the two constructor arguments to the
 * types that body needs. Kind 0 runs a deferred HCI send, but only while the USB Bluetooth driver
 * is not yet closed. Kind 1 streams a phone's syslog for up to two minutes and forwards masked
 * lines that match PhoneSyslog.relevant to the session's debug log. Any other kind polls an NCM
 * status endpoint and logs only the first notification it sees. Each body runs on whatever thread
 * executes this Runnable.
 */
package com.evvelin.xcertplay.usbbt

import android.hardware.usb.UsbEndpoint
import android.util.Log
import com.evvelin.xcertplay.diagnostics.LogcatRedaction
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.PhoneSyslog
import com.evvelin.xcertplay.transport.LockdownCarKitClient
import com.evvelin.xcertplay.transport.NcmUsbBridge

/** Runnable bridge for USB BT, NCM, and phone-diagnostics worker bodies. */
class UsbBtDeferredTask(private val _first: Any, private val kind: Int, private val _second: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
        val driver = _first as UsbBtDriver
        val task = _second as () -> Unit
        // Skips sends that were queued on the writer thread after stop() set closed, so a stale
        // command never reaches a connection that is being torn down.
        if (!driver.closed) task()
            }
            1 -> {
        val stream = _first as LockdownCarKitClient.CarkitServiceStream
        val session = _second as CarPlayController
        try {
            stream.use {
                val capture = stream
                // 120_000_000_000 ns is 120 s. The deadline is checked once per loop pass,
                // together with session.closed.
                val deadlineNs = System.nanoTime() + 120_000_000_000L
                val carry = StringBuilder()
                while (!session.closed && System.nanoTime() < deadlineNs) {
                    // A null result restarts the loop, so the deadline and the closed flag are
                    // checked again. An empty array ends the capture.
                    val bytes = capture.recv(8 * 1024, 1_000) ?: continue
                    if (bytes.isEmpty()) break
                    // NUL separators become newlines, so NUL-terminated records split the same way
                    // as ordinary lines.
                    carry.append(String(bytes).replace('\u0000', '\n'))
                    while (true) {
                        val newline = carry.indexOf("\n")
                        if (newline < 0) break
                        val line = carry.substring(0, newline)
                        carry.delete(0, newline + 1)
                        // Only lines that match PhoneSyslog.relevant produce output. The text from
                        // one character past the start of the match is masked, and at most 2000
                        // characters of it are logged.
                        val phone =
                            PhoneSyslog.relevant
                                .find(line)
                                ?.range
                                ?.first
                                ?.let { LogcatRedaction.mask(line.substring(it + 1)) }
                        if (phone != null) {
                            session.debugLog("PHONE ${phone.take(2000)}", urgent = true)
                        }
                    }
                    // A partial line that grows past 64 KiB without any newline is thrown away, so
                    // a stream with no separators cannot grow carry without bound.
                    if (carry.length > 64 * 1024) carry.setLength(0)
                }
            }
            session.debugLog("phone authentication diagnostic capture ended", urgent = true)
        } catch (e: Exception) {
            session.debugLog(
                "phone authentication diagnostic capture ended: ${e.javaClass.simpleName}",
                urgent = true,
            )
        }
            }
            else -> {
        val driver = _first as NcmUsbBridge
        val endpoint = _second as UsbEndpoint
        // The buffer is at least 64 bytes, even when the endpoint reports a smaller max packet
        // size.
        val buffer = ByteArray(endpoint.maxPacketSize.coerceAtLeast(64))
        var sampled = false
        while (driver.statusRunning.get()) {
            val read =
                try {
                    // Each read waits at most 20 ms. A RuntimeException from the connection ends
                    // the polling loop.
                    driver.connection.bulkTransfer(endpoint, buffer, buffer.size, 20)
                } catch (_: RuntimeException) {
                    break
                }
            if (read > 0) {
                // Only the first non-empty notification is logged, as up to 32 bytes of hex; later
                // ones are read and discarded.
                if (!sampled) {
                    sampled = true
                    val packet = buffer.copyOf(read)
                    Log.i(
                        "xcertplay-usb",
                        "ncm status notification bytes=$read " +
                            "data=${packet.take(32).joinToString("") { "%02x".format(it) }}",
                    )
                }
            } else {
                try {
                    // A zero or negative read backs off for 500 ms before retrying. An interrupt
                    // during the wait ends polling.
                    Thread.sleep(500)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
            }
        }
    }
}
