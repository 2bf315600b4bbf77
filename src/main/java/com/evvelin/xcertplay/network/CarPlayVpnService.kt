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
import com.evvelin.xcertplay.CarPlayHostCallback
import com.evvelin.xcertplay.DiPlayActivityExternalSyntheticLambda239
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.transport.IphoneUsbHost
import com.evvelin.xcertplay.transport.NcmUsbBridge
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger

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

    /** The bridge between the tunnel and the iPhone's NCM function (wired). */
    @Volatile
    @JvmField
    var bridge: NcmUsbBridge? = null

    @Volatile
    @JvmField
    var tunnelCandidate: TunnelCandidate? = null

    /** The system's tun interfaces (/sys/class/net); a test stubs the list. */
    @JvmField
    var tunInterfaces: () -> Set<String> = TunTeardown::tunInterfaces

    /** The tun interfaces there were before the tunnel was established, and when it was closed. */
    @Volatile
    private var tunsBefore: Set<String> = emptySet()

    @Volatile
    private var tunsAtClose: Set<String> = emptySet()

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
     * replacing any earlier tunnel and its bridge. The closed tunnel's own tun interfaces are
     * waited for first (up to 2 s); one still there when the system refuses the new tunnel fails
     * it as "VPN tun stuck" (WD-14-TUN-STUCK).
     */
    @Throws(IOException::class)
    fun establishTunnel(candidate: TunnelCandidate, route: InetAddress, routePrefix: Int): ParcelFileDescriptor {
        val builder = Builder()
            .setSession("CarPlay ${candidate.name}")
            .setMtu(MTU)
            .addAddress(candidate.address, candidate.prefixLength)
            .addRoute(route, routePrefix)
        // From Android 10 the tunnel can be made blocking; the bridge reads it on its own thread.
        if (RealApi.SDK_INT >= 29) builder.setBlocking(true)
        val gone = TunTeardown.awaitGone(tunsAtClose, tunsBefore, tunInterfaces, System::currentTimeMillis, Thread::sleep)
        Log.i(TAG, gone.line())
        val before = tunInterfaces()
        val descriptor = try {
            builder.establish()
        } catch (refused: IllegalStateException) {
            throw if (gone.gone) refused else IOException("VPN tun stuck: ${gone.line()}", refused)
        } ?: throw IOException("VPN consent is not held")
        synchronized(this) {
            tunsBefore = before
            bridge?.close()
            bridge = null
            runCatching { tun?.close() }
            tun = descriptor
            tunnelCandidate = candidate
            active = true
        }
        Log.i(TAG, "tunnel up on ${candidate.name} route=${route.hostAddress}/$routePrefix")
        return descriptor
    }

    /**
     * Starts the bridge between the tunnel and [opened]'s NCM function. A bridge fault reaches
     * [listener] as a transport error of the current attach (CarPlayHostCallback id 1).
     */
    @Throws(IOException::class)
    fun attachNcm(opened: IphoneUsbHost.Opened, listener: AirPlaySessionListener): NcmUsbBridge {
        val created = synchronized(this) {
            val descriptor = tun ?: throw IOException("no tunnel is established")
            val onFailure = CarPlayHostCallback(this, attachGeneration, listener, 1)
            bridge?.close()
            NcmUsbBridge(
                opened.connection,
                opened.ncm.bulkIn,
                opened.ncm.bulkOut,
                opened.ncm.statusIn,
                opened.hostMac,
                descriptor,
            ) { failure -> onFailure.invoke(failure) }.also { bridge = it }
        }
        created.start()
        return created
    }

    /** The port the AirPlay listener is bound to, or null when none is open. */
    fun boundAirPlayPort(): Int? = serverSocket?.takeIf { it.isBound && !it.isClosed }?.localPort

    /**
     * Releases the wired data path (the NCM bridge and the tunnel) and, unless [keepListener], the
     * AirPlay listener and its attachment too. The caller holds this service's lock.
     */
    fun releaseLocked(keepListener: Boolean) {
        if (!keepListener) {
            closeListenerLocked()
            attachment = null
        }
        bridge?.close()
        bridge = null
        if (tun != null) tunsAtClose = tunInterfaces()
        runCatching { tun?.close() }
        tun = null
        tunnelCandidate = null
        active = serverSocket != null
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
