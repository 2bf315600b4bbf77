package com.evvelin.xcertplay.network

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.DiPlayActivityExternalSyntheticLambda239
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.orchestration.CarPlayController
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The app's VpnService. It does two jobs for a CarPlay session:
 *
 * - the AirPlay listener: a server socket on the AirPlay port that the iPhone connects to; every
 *   accepted connection is counted ([acceptedConnections], [lastAcceptAtElapsed],
 *   [lastAcceptFamily]) and handed to the current [AirPlayAttachment];
 * - for the wired link, a tunnel ([tun]) whose packets the [bridge] pumps to and from the
 *   iPhone's USB network link, so the iPhone's TCP connection reaches the listener.
 *
 * The controller binds it locally ([LocalBinder]); the system binds it through
 * [VpnService.SERVICE_INTERFACE]. Fields read by TransportEvidence through reflection are public
 * JVM fields.
 */
class CarPlayVpnService : VpnService() {

    /** The local binding: hands the controller this service. */
    inner class LocalBinder : Binder() {
        val service: CarPlayVpnService get() = this@CarPlayVpnService
    }

    /**
     * One attach of an AirPlay listener: the session listener that hears of transport errors, the
     * attach generation it belongs to, and what receives each accepted connection.
     */
    class AirPlayAttachment(
        @JvmField val listener: AirPlaySessionListener,
        @JvmField val onConnection: (Socket) -> Unit,
    ) {
        @Volatile
        @JvmField
        var generation: Int = 0
    }

    /** The address the tunnel takes on a named link, with its prefix length. */
    class TunnelCandidate(
        @JvmField val name: String,
        @JvmField val address: InetAddress,
        @JvmField val prefixLength: Int,
    )

    /** Packet counters of the tunnel bridge, by direction and kind. */
    class Counters {
        @JvmField val inbound = AtomicLong()
        @JvmField val outbound = AtomicLong()
        @JvmField val inboundTcpSyn = AtomicLong()
        @JvmField val inboundTcpSynAck = AtomicLong()
        @JvmField val inboundTcpRst = AtomicLong()
        @JvmField val outboundTcpSyn = AtomicLong()
        @JvmField val outboundTcpSynAck = AtomicLong()
        @JvmField val outboundTcpRst = AtomicLong()
        @JvmField val icmp6In = AtomicLong()
        @JvmField val icmp6Out = AtomicLong()
        @JvmField val deferredNoPeer = AtomicLong()

        fun count(packet: ByteArray, inboundPacket: Boolean) {
            (if (inboundPacket) inbound else outbound).incrementAndGet()
            when (ObjectsCompat.classify(0, packet)) {
                TcpPacketClass.Kind.TCP_SYN -> (if (inboundPacket) inboundTcpSyn else outboundTcpSyn).incrementAndGet()
                TcpPacketClass.Kind.TCP_SYN_ACK -> (if (inboundPacket) inboundTcpSynAck else outboundTcpSynAck).incrementAndGet()
                TcpPacketClass.Kind.TCP_RST -> (if (inboundPacket) inboundTcpRst else outboundTcpRst).incrementAndGet()
                TcpPacketClass.Kind.ICMP6 -> (if (inboundPacket) icmp6In else icmp6Out).incrementAndGet()
                else -> Unit
            }
        }

        /** One log line, for example "ncm in=12 out=9 syn=1/1 synack=1/0 rst=0/0 icmp6=3/2 deferred=0". */
        fun line(): String =
            "ncm in=${inbound.get()} out=${outbound.get()}" +
                " syn=${inboundTcpSyn.get()}/${outboundTcpSyn.get()}" +
                " synack=${inboundTcpSynAck.get()}/${outboundTcpSynAck.get()}" +
                " rst=${inboundTcpRst.get()}/${outboundTcpRst.get()}" +
                " icmp6=${icmp6In.get()}/${icmp6Out.get()}" +
                " deferred=${deferredNoPeer.get()}"
    }

    /**
     * Pumps IPv6 packets between the tunnel and the iPhone's USB link. Packets read from the
     * tunnel go to [peer]; while there is none, up to [MAX_DEFERRED] of them wait and are sent once
     * a peer is set. The link side hands its packets in through [deliver].
     */
    class Bridge internal constructor(
        private val tun: ParcelFileDescriptor,
        private val onError: (Throwable) -> Unit,
    ) {
        @Volatile
        @JvmField
        var running = false

        @JvmField
        val counters = Counters()

        private val deferred = ArrayDeque<ByteArray>()
        private var peer: ((ByteArray) -> Unit)? = null
        private val output = FileOutputStream(tun.fileDescriptor)
        private var reader: Thread? = null

        /** Sets (or clears) the link side that receives the tunnel's packets, flushing any waiting. */
        fun setPeer(sink: ((ByteArray) -> Unit)?) {
            val waiting = synchronized(deferred) {
                peer = sink
                if (sink == null) return
                ArrayList(deferred).also { deferred.clear() }
            }
            waiting.forEach(sink)
        }

        /** Writes one packet from the iPhone's link into the tunnel. */
        @Throws(IOException::class)
        fun deliver(packet: ByteArray) {
            if (!running) return
            counters.count(packet, inboundPacket = true)
            synchronized(output) { output.write(packet) }
        }

        internal fun start() {
            running = true
            reader = Thread({
                val input = FileInputStream(tun.fileDescriptor)
                val buffer = ByteArray(MTU)
                try {
                    while (running) {
                        val read = try {
                            input.read(buffer)
                        } catch (again: IOException) {
                            // A non-blocking tunnel with nothing to read says EAGAIN.
                            if (again.message?.contains("EAGAIN") != true) throw again
                            Thread.sleep(IDLE_READ_MILLIS)
                            continue
                        }
                        if (read < 0) break
                        if (read == 0) continue
                        val packet = buffer.copyOf(read)
                        counters.count(packet, inboundPacket = false)
                        val sink = synchronized(deferred) {
                            peer ?: run {
                                counters.deferredNoPeer.incrementAndGet()
                                if (deferred.size >= MAX_DEFERRED) deferred.removeFirst()
                                deferred.addLast(packet)
                                null
                            }
                        }
                        sink?.invoke(packet)
                    }
                } catch (failure: Throwable) {
                    if (running) onError(failure)
                }
            }, "carplay-vpn-bridge").also {
                it.isDaemon = true
                it.start()
            }
        }

        internal fun stop() {
            running = false
            reader?.interrupt()
            synchronized(deferred) {
                deferred.clear()
                peer = null
            }
        }
    }

    private val binder = LocalBinder()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** True while a listener or a tunnel is held. */
    @Volatile
    @JvmField
    var active = false

    /** Counts attaches; a callback of an older attach is ignored. */
    @Volatile
    @JvmField
    var attachGeneration = 0

    @Volatile
    @JvmField
    var tun: ParcelFileDescriptor? = null

    @Volatile
    @JvmField
    var serverSocket: ServerSocket? = null

    @Volatile
    @JvmField
    var controller: CarPlayController? = null

    @Volatile
    @JvmField
    var bridge: Bridge? = null

    @Volatile
    @JvmField
    var tunnelCandidate: TunnelCandidate? = null

    @Volatile
    private var attachment: AirPlayAttachment? = null

    @Volatile
    private var acceptThread: Thread? = null

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    /**
     * Opens the AirPlay listener on [port] (0 picks a free one) for [attachment], replacing any
     * earlier one, and returns the bound port.
     */
    @Throws(IOException::class)
    fun attachAirPlay(owner: CarPlayController?, port: Int, attachment: AirPlayAttachment): Int {
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(port), 8)
        val generation = synchronized(this) {
            closeListenerLocked()
            controller = owner
            attachGeneration += 1
            attachment.generation = attachGeneration
            this.attachment = attachment
            serverSocket = socket
            active = true
            attachGeneration
        }
        acceptThread = Thread({ acceptLoop(socket, attachment, generation) }, "carplay-airplay-accept").also {
            it.isDaemon = true
            it.start()
        }
        Log.i(TAG, "AirPlay listener port=${socket.localPort} generation=$generation")
        return socket.localPort
    }

    /**
     * Establishes the tunnel on [candidate]'s address, routing [route]/[routePrefix] through it,
     * and starts its bridge. The link side joins with [Bridge.setPeer] and [Bridge.deliver].
     */
    @Throws(IOException::class)
    fun establishTunnel(candidate: TunnelCandidate, route: InetAddress, routePrefix: Int): Bridge {
        val builder = Builder()
            .setSession("CarPlay ${candidate.name}")
            .setMtu(MTU)
            .addAddress(candidate.address, candidate.prefixLength)
            .addRoute(route, routePrefix)
        // Before Android 10 the tunnel stays non-blocking; the bridge then waits between reads.
        if (RealApi.SDK_INT >= 29) builder.setBlocking(true)
        val descriptor = builder.establish() ?: throw IOException("VPN consent is not held")
        val created = synchronized(this) {
            val generation = attachGeneration
            bridge?.stop()
            runCatching { tun?.close() }
            tun = descriptor
            tunnelCandidate = candidate
            active = true
            Bridge(descriptor) { failure ->
                val listener = attachment?.listener
                if (listener != null) onTransportError(generation, listener, failure)
                else Log.w(TAG, "tunnel bridge failed", failure)
            }.also { bridge = it }
        }
        created.start()
        Log.i(TAG, "tunnel up on ${candidate.name} route=${route.hostAddress}/$routePrefix")
        return created
    }

    /** The port the AirPlay listener is bound to, or null when none is open. */
    fun boundAirPlayPort(): Int? = serverSocket?.takeIf { it.isBound && !it.isClosed }?.localPort

    /**
     * Releases the listener and the bridge; the tunnel too unless [keepTunnel]. The caller holds
     * this service's lock.
     */
    fun releaseLocked(keepTunnel: Boolean) {
        closeListenerLocked()
        attachment = null
        if (!keepTunnel) {
            bridge?.stop()
            bridge = null
            runCatching { tun?.close() }
            tun = null
            tunnelCandidate = null
        }
        active = tun != null
    }

    /**
     * Reports a transport failure of attach [generation] on the main thread: a current attach is
     * released, [listener] hears of it and the service stops (see DiPlayActivityExternalSyntheticLambda239 id 3).
     */
    fun onTransportError(generation: Int, listener: AirPlaySessionListener, error: Throwable) {
        val message = "${error.javaClass.simpleName}: ${error.message}"
        Log.w(TAG, "transport error generation=$generation $message")
        mainHandler.post(DiPlayActivityExternalSyntheticLambda239(this, listener, message, generation, 3))
    }

    /** True once the AirPlay listener is closed and its accept thread has ended. */
    internal fun airPlayListenerClosed(): Boolean {
        val socket = serverSocket
        val thread = acceptThread
        return (socket == null || socket.isClosed) && (thread == null || !thread.isAlive)
    }

    override fun onRevoke() {
        val listener = attachment?.listener
        val generation = attachGeneration
        if (listener != null) onTransportError(generation, listener, IOException("VPN permission revoked"))
        else synchronized(this) { releaseLocked(false) }
        super.onRevoke()
    }

    override fun onDestroy() {
        synchronized(this) { releaseLocked(false) }
        super.onDestroy()
    }

    private fun closeListenerLocked() {
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    private fun acceptLoop(socket: ServerSocket, attachment: AirPlayAttachment, generation: Int) {
        try {
            while (!socket.isClosed) {
                val connection = socket.accept()
                acceptedConnections.incrementAndGet()
                lastAcceptAtElapsed = SystemClock.elapsedRealtime()
                lastAcceptFamily = if (connection.inetAddress is Inet6Address) "IPv6" else "IPv4"
                Log.i(TAG, "AirPlay accept family=$lastAcceptFamily generation=$generation")
                if (generation != attachGeneration) {
                    runCatching { connection.close() }
                    continue
                }
                attachment.onConnection(connection)
            }
        } catch (failure: IOException) {
            // Closing the listener ends accept with an exception; only an unexpected one counts.
            if (!socket.isClosed && generation == attachGeneration) {
                onTransportError(generation, attachment.listener, failure)
            }
        }
    }

    companion object {
        private const val TAG = "xcertplay-vpn"

        /** The tunnel's MTU, the iPhone's USB link MTU. */
        const val MTU = 1500

        /** The wait between reads of a non-blocking tunnel that had nothing. */
        const val IDLE_READ_MILLIS = 5L

        /** Packets kept while the link side has not joined yet. */
        const val MAX_DEFERRED = 256

        /** AirPlay connections accepted since the process started. */
        @JvmField
        val acceptedConnections = AtomicInteger()

        /** elapsedRealtime of the last accept, 0 before the first. */
        @Volatile
        @JvmField
        var lastAcceptAtElapsed = 0L

        /** "IPv6" or "IPv4": the family of the last accepted connection, null before the first. */
        @Volatile
        @JvmField
        var lastAcceptFamily: String? = null
    }
}
