/*
 * Runs one of six two-argument bodies chosen by classId, each casting target and both arguments to
 * the types that body expects: queuing fragmented ACL frames on a Bluetooth host, sending an iAP
 * message, binding a configured datagram socket, applying car volume keys, repairing hotspot IPv6
 * routes, and splitting NCM transfer blocks into queued frames. A classId given the wrong target
 * or argument types throws ClassCastException.
 */
package com.evvelin.xcertplay.usbbt

import android.media.AudioTrack
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.compat.AudioCompat
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.network.HotspotIpv6Check
import com.evvelin.xcertplay.network.Ipv6RouteKeeperStatus
import com.evvelin.xcertplay.network.Ipv6RouteRepair
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.transport.NcmUsbBridge
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.jvm.functions.Function2

// Two-argument lambdas: [classId] selects the body, [target] is its captured receiver.
internal class UsbBtHostLambda6(
    private val classId: Int,
    private val target: Any?,
) : Function2<Any?, Any?, Any?> {
    /** The sink captured by the gain follower's body (MusicVolumeControl reads its music tracks). */
    @JvmField val sink: AndroidMediaSink? = target as? AndroidMediaSink

    override fun invoke(param1: Any?, param2: Any?): Any? {
        return when (classId) {
            // Fragments an outgoing ACL frame and queues it while the handle is still connected.
            0 -> {
                val host = target as UsbBtHost
                val handle = param1 as Int
                val frame = param2 as ByteArray
                // Under the host lock, the connection check, queuing and flushAcl happen together,
                // so a frame for a handle that is no longer connected is dropped silently.
                synchronized(host) {
                    if (host.connections.containsKey(handle)) {
                        for (piece in fragment(handle, frame, host.aclMaxData)) {
                            host.aclQueue.addLast(Pair(handle, piece))
                        }
                        host.flushAcl()
                    }
                }
                Unit
            }
            1 -> sendIapMessage(param1, param2)
            // Configures a datagram socket, then binds it to the address.
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val configure = target as Function1<DatagramSocket, Any?>
                val socket = param1 as DatagramSocket
                val address = param2 as InetSocketAddress
                // Options are applied first because some socket options only take effect before
                // the socket is bound.
                configure.invoke(socket)
                socket.bind(address)
                Unit
            }
            3 -> applyCarVolumeKeys(param1, param2)
            // Repairs hotspot IPv6 routing and remembers the path that worked.
            4 -> {
                val ctrl = target as CarPlayController
                val report = param1 as HotspotIpv6Check.Report
                val via = param2 as Ipv6RouteRepair.Via?
                val repair = HotspotIpv6Check.repair(ctrl.appContext, report, false, via ?: Ipv6RouteRepair.Via.NONE)?.also {
                    if (it.attempt.ok) {
                        ctrl.ipv6RepairPath = it.attempt.via
                        Ipv6RouteKeeperStatus.saveLastGoodPath(ctrl.appContext, it.attempt.via)
                    }
                }
                repair
            }
            // Splits an NTB16 transfer block into datagrams and queues them on the bridge.
            else -> {
                val out = target as NcmUsbBridge
                val ntb = param1 as ByteArray
                val ntbLen = param2 as Int

                // Rejects a negative length or one larger than the buffer, such as ntbLen 120 on a
                // 100-byte array.
                if (ntbLen < 0 || ntb.size - ntbLen < 0) {
                    throw IllegalArgumentException("NTB16 range is outside the source buffer")
                }
                val slices: List<ByteArray> =
                    if (ntbLen < 12 || u32(0, ntb) != 0x484D434E) {
                        emptyList()
                    } else {
                        run frameLoop@{
                            val result = ArrayList<ByteArray>(1)
                            var index = u16(10, ntb)
                            var visited = 0
                            // The cap ends a chain of next-table offsets that loops back on
                            // itself; a 2048-byte block allows at most 512 tables.
                            val datagramLimit = maxOf(1, ntbLen / 4)
                            while (index != 0 && visited < datagramLimit) {
                                // A table running past ntbLen, or one whose low three signature
                                // bytes differ, stops parsing and keeps the frames already
                                // collected.
                                if (index < 0 || index + 12 > ntbLen) return@frameLoop result
                                val dpSignature = u32(index, ntb)
                                if (dpSignature and 0x00ff_ffff != 0x004d_434e) return@frameLoop result
                                val dpLength = u16(index + 4, ntb)
                                val nextDatagram = u16(index + 6, ntb)
                                var framePointer = index + 8
                                // Entries are four-byte offset and length pairs starting eight
                                // bytes into the table. With a table at 12 and dpLength 16,
                                // entries sit at 20 and 24 and the loop stops at 28.
                                val datagramEnd = minOf(index + dpLength, ntbLen)
                                while (framePointer + 4 <= datagramEnd) {
                                    val offset = u16(framePointer, ntb)
                                    val length = u16(framePointer + 2, ntb)
                                    framePointer += 4
                                    // A zero offset or length ends this table, while an entry
                                    // pointing outside the block is skipped and the next entry is
                                    // still read.
                                    if (offset == 0 || length == 0) break
                                    val frameEnd = offset + length
                                    if (offset < 0 || offset > ntbLen || frameEnd > ntbLen) continue
                                    result += ntb.copyOfRange(offset, frameEnd)
                                }
                                index = nextDatagram
                                visited++
                            }
                            result
                        }
                    }
                for (frame in slices) {
                    // At most 256 frames or 1 MiB stay queued. On overflow the exception from
                    // failSession is thrown, and frames added earlier in this loop stay queued.
                    if (out.frames.size >= 256 ||
                        out.queuedBytes + frame.size > 1_048_576
                    ) {
                        throw out.failSession("NCM frame queue exceeded its bounds", null)
                    }
                    out.frames.addLast(frame)
                    out.queuedBytes += frame.size
                }
                Unit
            }
        }
    }


    // Sends an iAP message, waiting up to the timeout for the event channel to be ready.
    private fun sendIapMessage(param1: Any?, param2: Any?): Any {
        val session = target as AirPlaySession
        val data = param1 as ByteArray
        val timeoutMillis = param2 as Long

        require(timeoutMillis >= 0L) { "timeoutMillis must not be negative" }
        val command = linkedMapOf<String, Any>(
            "type" to "iAPSendMessage",
            "params" to linkedMapOf<String, Any>(
                "data" to data
            )
        )
        // A zero timeout sends once through sendCommand, without waiting for the channel.
        if (timeoutMillis == 0L) return session.sendCommand(command)

        val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
        while (true) {
            // The readiness check and the send share eventWriteLock; null means the socket or
            // cipher is not set yet.
            val accepted = synchronized(session.eventWriteLock) {
                if (session.eventSocket == null || session.eventCipher == null) {
                    null
                } else {
                    session.sendCommandLocked(command, "")
                }
            }
            if (accepted != null) return accepted
            if (session.closed.get()) return false
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0L) return false
            // Waits at most 25 ms or the remaining time rounded up to whole milliseconds,
            // whichever is less, and at least 1 ms; 3.2 ms left gives 4 ms.
            val sleepMs = minOf(25L, (remaining + 999_999L) / 1_000_000L).coerceAtLeast(1L)
            try {
                Thread.sleep(sleepMs)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
    }

    // Applies the car's volume keys as the gain of all music tracks.
    private fun applyCarVolumeKeys(param1: Any?, param2: Any?): Any {
        val sink = target as AndroidMediaSink
        val streamIndex = param1 as Int
        val volume = param2 as Float
        val coordinator = sink.audioFocusCoordinator
        synchronized(coordinator) {
            // A track's volume is the key gain times the duck gain, so a key gain of 0.8 with a
            // duck gain of 0.5 plays at 0.4.
            coordinator.keyGain = volume.coerceIn(0.0f, 1.0f)
            for (track in coordinator.musicTracks) {
                // A track that throws is skipped, so the rest still get the new gain.
                try {
                    AudioCompat.setVolume(track as AudioTrack, coordinator.keyGain * coordinator.duckGain)
                } catch (_: Throwable) {
                }
            }
        }
        sink.onAudioDiagnostic.invoke(
            String.format("Audio: car volume keys moved stream " + streamIndex + "; CarPlay music gain=%.3f", volume)
        )
        return Unit
    }
}
