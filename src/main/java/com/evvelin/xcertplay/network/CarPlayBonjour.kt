/*
 * Wraps NsdManager's asynchronous registration, discovery and resolution in a Closeable. `start`,
 * `reannounce` and `close` share one lock and one closed flag. Registration blocks the caller on a
 * latch until NsdManager answers or three seconds pass. It keeps the listener so that `withdraw`
 * can later unregister it and wait for the goodbye. Resolved control endpoints are probed on their
 * own daemon threads, and the mDNS query reader runs on another. Those threads and the NsdManager
 * callbacks check the closed flag without taking the lock. The last publication state is kept
 * process-wide in the companion, so `bonjourStatus` can report it without an instance.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.wifi.WifiManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import android.util.Log
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.airplay.AirPlayConfig
import com.evvelin.xcertplay.airplay.AirPlayIdentity
import com.evvelin.xcertplay.compat.RealApi
import com.renbedor.v11.CarBluetoothAudio
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Announces the receiver with Android's NsdManager and finds the iPhone's control service.
 *
 * - Publishes the AirPlay service (`_airplay._tcp`, TXT from [ObjectsCompat.airPlayTxtRecords])
 *   for the address family of [host]: an IPv4 publisher and, when asked, an IPv6 twin.
 * - Browses the iPhone's CarPlay control service (`_carplay-ctrl._tcp`); each resolved endpoint
 *   of [host]'s family is reported ([CarPlayBonjourEvent.Discovery], [CarPlayBonjourEvent.Resolved])
 *   and probed with the connect request ([CarPlayBonjourEvent.Probed]).
 * - Watches mDNS queries on the link (read only) and hands each asking peer and the names it asked
 *   for to [onPeerQuery].
 */
class CarPlayBonjour(
    context: Context,
    private val config: AirPlayConfig,
    private val identity: AirPlayIdentity,
    private val host: String,
    private val onEvent: ((CarPlayBonjourEvent) -> Any?)?,
    private val onPeerQuery: (InetAddress, List<String>) -> Unit,
) : Closeable {

    private val appContext: Context = context.applicationContext ?: context
    /**
     * Construction fails with IllegalArgumentException when the device has no NSD service, so
     * every instance has a manager.
     */
    private val nsd: NsdManager = requireNotNull(appContext.getSystemService(Context.NSD_SERVICE) as NsdManager?) {
        "Network service discovery is not available"
    }
    private val ipv6 = host.contains(':')
    private val family = if (ipv6) "IPv6" else "IPv4"
    /**
     * Guards `registration`, `browse`, `queryWatch` and `multicastLock` across `start`,
     * `reannounce` and `close`. The NsdManager callbacks do not take it.
     */
    private val lock = Any()

    /**
     * Volatile because the discovery and resolve callbacks, the probe threads and the query reader
     * read it without holding the lock.
     */
    @Volatile
    private var closed = false
    /**
     * Set only after a register that did not report failure, and cleared by `withdraw` before it
     * unregisters, so a second withdraw finds nothing to do.
     */
    private var registration: Registration? = null
    private var browse: NsdManager.DiscoveryListener? = null
    private var queryWatch: MulticastSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /** What is announced, for the log: service, name, family, port and state. */
    @Volatile
    var publicationSummary: String = "service=$AIRPLAY_TYPE family=$family state=not-started"
        private set

    /** How the last withdrawal (goodbye) went, or null before the first. */
    @Volatile
    var lastGoodbye: String? = null
        private set

    /** Registers the service, starts browsing for the control service and the query watch. */
    @Throws(IOException::class)
    fun start() {
        synchronized(lock) {
            // If `register` throws, browsing and the query watch are never started; `close` still
            // tears down whatever exists.
            if (closed) throw IOException("CarPlay Bonjour is closed")
            register()
            startBrowse()
            startQueryWatch()
        }
    }

    /** Withdraws and registers the service again; returns the state for the log. */
    fun reannounce(): String = synchronized(lock) {
        // After `close`, reannounce does nothing and only reports "closed".
        if (closed) return "closed"
        // The old registration is unregistered, and its goodbye awaited for up to one second,
        // before the new one is made. If register then fails, no registration is held until the
        // next reannounce.
        withdraw()
        try {
            register()
            "reannounced $publicationSummary goodbye=${lastGoodbye ?: "none"}"
        } catch (failure: IOException) {
            "reannounce failed ${failure.message}"
        }
    }

    override fun close() {
        synchronized(lock) {
            // A second close returns at once, so close is safe to call more than once.
            if (closed) return
            closed = true
            withdraw()
            // Each teardown step is wrapped in runCatching, so a failure in one does not skip the
            // rest. Closing the socket also ends the reader thread's blocking receive, which
            // breaks its loop.
            browse?.let { listener -> runCatching { nsd.stopServiceDiscovery(listener) } }
            browse = null
            runCatching { queryWatch?.close() }
            queryWatch = null
            // Releases only a lock that is still held and swallows any failure, so a lock that was
            // never acquired does not stop close.
            runCatching { multicastLock?.takeIf { it.isHeld }?.release() }
            multicastLock = null
        }
    }

    /**
     * Pairs the NsdManager listener with the latch that register waits on. `name` and `error` are
     * written from the callback thread, hence volatile. `withdrawn` is the latch that withdraw
     * installs just before unregistering.
     */
    private class Registration(val listener: NsdManager.RegistrationListener, val registered: CountDownLatch) {
        @Volatile var name: String? = null
        @Volatile var error: Int? = null
        @Volatile var withdrawn: CountDownLatch? = null
    }

    private fun serviceName(): String = serviceName(config)

    @Throws(IOException::class)
    private fun register() {
        // On IPv6 below API 34 no registration is made, so registration stays null and withdraw
        // does nothing for this publisher.
        if (ipv6 && RealApi.SDK_INT < 34) {
            // Before Android 14 a registration cannot be held to one family: the IPv4 publisher's
            // registration already carries every address, so a second one would only announce a
            // renamed duplicate.
            publicationSummary = "service=$AIRPLAY_TYPE family=$family port=$AIRPLAY_PORT state=shared-with-ipv4"
            return
        }
        val info = NsdServiceInfo().apply {
            serviceName = serviceName()
            serviceType = AIRPLAY_TYPE
            port = AIRPLAY_PORT
            // The TXT records depend on the Bluetooth audio setting as read at this moment; a
            // reannounce reads it again.
            ObjectsCompat.airPlayTxtRecords(config, identity, CarBluetoothAudio.enabled(appContext)).forEach { (key, value) -> setAttribute(key, value) }
        }
        // Any scope suffix after '%' is dropped before parsing, so "fe80::1%wlan0" parses as
        // fe80::1. A host that does not parse gives null, and the announcement is then not held to
        // one address.
        val address = runCatching { InetAddress.getByName(host.substringBefore('%')) }.getOrNull()
        if (address != null && RealApi.SDK_INT >= 34) info.hostAddresses = listOf(address)
        val registered = CountDownLatch(1)
        // lateinit because the listener must refer to the Registration, which in turn needs the
        // listener. It is assigned before registerService, so no callback can see it unset.
        lateinit var registration: Registration
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                // NsdManager can register under a different name from the one requested, so the
                // name from the callback is kept for the summary and for withdraw.
                registration.name = serviceInfo.serviceName
                registered.countDown()
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                registration.error = errorCode
                registered.countDown()
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                registration.withdrawn?.countDown()
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                lastGoodbye = "unregister failed code=$errorCode"
                registration.withdrawn?.countDown()
            }
        }
        registration = Registration(listener, registered)
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        // Running out of time is not treated as failure: the registration is kept and reported as
        // "pending", and a late onServiceRegistered still fills in the name.
        val answered = registered.await(REGISTER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        // Only an explicit failure callback throws. In that case this.registration is never set,
        // so a later withdraw has nothing to unregister.
        registration.error?.let {
            publicationSummary = "service=$AIRPLAY_TYPE family=$family state=failed code=$it"
            throw IOException("Bonjour registration failed code=$it")
        }
        this.registration = registration
        val scope = if (address != null && RealApi.SDK_INT >= 34) "host=$family" else "host=all"
        publicationSummary = "service=$AIRPLAY_TYPE name=${registration.name ?: info.serviceName} family=$family " +
            "port=$AIRPLAY_PORT $scope state=${if (answered) "registered" else "pending"}"
        // The process-wide status changes only on success; a failed registration leaves the
        // previous value there.
        lastStatus = publicationSummary
    }

    /** Unregisters the service (the responder sends the goodbye) and waits briefly for it. */
    private fun withdraw() {
        val current = registration ?: return
        registration = null
        val started = SystemClock.elapsedRealtime()
        val done = CountDownLatch(1)
        // Compared by identity at the check below. onUnregistrationFailed stores a new string, so
        // an unchanged reference means no failure was reported, and the timing line is recorded
        // instead.
        val before = lastGoodbye
        current.withdrawn = done
        val sent = runCatching { nsd.unregisterService(current.listener) }.isSuccess
        // If unregisterService threw, there is no wait and answered is false. Otherwise the caller
        // waits up to one second while still holding the lock.
        val answered = sent && done.await(GOODBYE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        if (lastGoodbye === before) {
            lastGoodbye = "name=${current.name} answered=$answered after ${SystemClock.elapsedRealtime() - started} ms"
        }
        lastStatus = "withdrawn ${current.name} family=$family"
    }

    private fun startBrowse() {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "control browse failed code=$errorCode")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            // Lost services are ignored, so an endpoint once reported is never withdrawn through
            // an event.
            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
            // Every found control service is resolved unless the instance is closed; the same
            // service found again is resolved and probed again.
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                if (!closed) resolve(serviceInfo)
            }
        }
        nsd.discoverServices(CONTROL_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        browse = listener
    }

    @Suppress("DEPRECATION")
    private fun resolve(found: NsdServiceInfo) {
        nsd.resolveService(found, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "control resolve failed code=$errorCode")
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                if (closed) return
                // From API 34 all resolved addresses are read. Earlier only the single host is
                // available, and a null host gives an empty list.
                val addresses = if (RealApi.SDK_INT >= 34) serviceInfo.hostAddresses else listOfNotNull(serviceInfo.host)
                val ipv4Count = addresses.count { it is Inet4Address }
                val ipv6Count = addresses.count { it is Inet6Address }
                // Only an address of the host's own family is used, but both counts are reported.
                // For example, an IPv6 receiver that resolves one IPv4 address emits
                // NO_MATCHING_ADDRESS with ipv4Count=1 and ipv6Count=0.
                val match = addresses.firstOrNull { if (ipv6) it is Inet6Address else it is Inet4Address }
                val port = serviceInfo.port
                val stage = when {
                    match == null -> CarPlayBonjourEvent.Discovery.Stage.NO_MATCHING_ADDRESS
                    port !in 1..65535 -> CarPlayBonjourEvent.Discovery.Stage.INVALID_PORT
                    else -> CarPlayBonjourEvent.Discovery.Stage.ADDED
                }
                emit(CarPlayBonjourEvent.Discovery(stage, ipv4Count, ipv6Count))
                // Repeating the null check lets the compiler treat match as non-null below.
                if (stage != CarPlayBonjourEvent.Discovery.Stage.ADDED || match == null) return
                // Takes the first TXT key that contains "bluetooth" or equals "btaddr", in any
                // letter case. When several match, the map's order decides; a key without a value
                // gives null.
                val bluetoothId = serviceInfo.attributes.entries
                    .firstOrNull { it.key.contains("bluetooth", ignoreCase = true) || it.key.equals("btaddr", ignoreCase = true) }
                    ?.value?.toString(StandardCharsets.UTF_8)
                // A null hostAddress ends here silently, after ADDED has already been emitted.
                val endpoint = CarPlayBonjourEndpoint(serviceInfo.serviceName, match.hostAddress ?: return, port, bluetoothId)
                emit(CarPlayBonjourEvent.Resolved(endpoint))
                // Each endpoint is probed on its own daemon thread, so the connect and read waits
                // do not hold up NsdManager's callback thread or keep the process alive.
                Thread({ probe(endpoint, match) }, "carplay-control-probe").apply { isDaemon = true }.start()
            }
        })
    }

    /** Sends the connect request to the iPhone's control endpoint, up to [PROBE_ATTEMPTS] times. */
    private fun probe(endpoint: CarPlayBonjourEndpoint, address: InetAddress) {
        var error: IOException? = null
        for (attempt in 1..PROBE_ATTEMPTS) {
            if (closed) return
            try {
                // Each attempt opens a fresh socket, which `use` closes on every path; connect and
                // read each wait up to three seconds.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(address, endpoint.port), PROBE_TIMEOUT_MS)
                    socket.soTimeout = PROBE_TIMEOUT_MS
                    val request = ObjectsCompat.connectProbeRequest(endpoint.host, config.sourceVersion, endpoint.port, config.deviceId)
                    socket.getOutputStream().apply {
                        write(request.toByteArray(StandardCharsets.US_ASCII))
                        flush()
                    }
                    // Only the first response line is read; it is null when the peer closes
                    // without sending anything.
                    val statusLine = socket.getInputStream().bufferedReader(StandardCharsets.US_ASCII).readLine()
                    // Any reply, even an empty one, counts as a result and stops the retries.
                    emit(CarPlayBonjourEvent.Probed(endpoint, attempt, statusLine, null))
                    return
                }
            } catch (failure: IOException) {
                error = failure
                // Sleeps after every failure, including the last. A fully failing endpoint can
                // therefore take up to 3 × (3 s connect + 3 s read + 0.5 s) = 19.5 s.
                SystemClock.sleep(PROBE_RETRY_MS)
            }
        }
        // Reached only when every attempt threw; the event carries attempt count 3 and the last
        // error.
        emit(CarPlayBonjourEvent.Probed(endpoint, PROBE_ATTEMPTS, null, error))
    }

    private fun emit(event: CarPlayBonjourEvent) {
        try {
            onEvent?.invoke(event)
        } catch (failure: RuntimeException) {
            Log.w(TAG, "Bonjour event handler failed", failure)
        }
    }

    /** Listens (read only) to mDNS queries and reports who asked for which names. */
    private fun startQueryWatch() {
        val socket = runCatching {
            // Created unbound so that address reuse is set before bind, letting this socket share
            // port 5353 with other sockets bound to it.
            MulticastSocket(null as java.net.SocketAddress?).apply {
                try {
                    reuseAddress = true
                    bind(InetSocketAddress(MDNS_PORT))
                    @Suppress("DEPRECATION")
                    joinGroup(InetAddress.getByName(if (ipv6) MDNS_IPV6 else MDNS_IPV4))
                } catch (failure: Throwable) {
                    // A failure partway through closes the socket before rethrowing, so no
                    // half-set-up socket is left open.
                    close()
                    throw failure
                }
            }
        }.onFailure { Log.i(TAG, "mDNS query watch unavailable: ${it.javaClass.simpleName}") }.getOrNull() ?: return
        queryWatch = socket
        // Wi-Fi drops multicast that no app asked for; the lock asks for it while the watch runs.
        multicastLock = runCatching {
            (appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?)
                ?.createMulticastLock("carplay-mdns-queries")
                ?.apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        Thread({
            // One 9000-byte buffer is reused for every packet. A larger datagram is cut to the
            // buffer size, and its names may then fail to parse and be skipped.
            val buffer = ByteArray(9000)
            while (!closed && !socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: IOException) {
                    // Any receive failure ends the reader, including the one caused by close
                    // shutting the socket.
                    break
                }
                // Responses and unparseable messages give null and are skipped; a query with no
                // questions gives an empty list and is skipped too.
                val names = queryNames(buffer, packet.length) ?: continue
                if (names.isNotEmpty()) {
                    // Handler failures are swallowed, so one bad callback does not stop the watch.
                    runCatching { onPeerQuery(packet.address, names) }
                }
            }
        }, "carplay-mdns-queries").apply { isDaemon = true }.start()
    }

    companion object {
        private const val TAG = "xcertplay-bonjour"
        const val AIRPLAY_TYPE = "_airplay._tcp"
        const val CONTROL_TYPE = "_carplay-ctrl._tcp"

        /** AirPlay's standard control port, where the receiver's listener waits. */
        const val AIRPLAY_PORT = 7000
        private const val MDNS_PORT = 5353
        private const val MDNS_IPV4 = "224.0.0.251"
        private const val MDNS_IPV6 = "ff02::fb"
        private const val REGISTER_TIMEOUT_MS = 3_000L
        private const val GOODBYE_TIMEOUT_MS = 1_000L
        private const val PROBE_ATTEMPTS = 3
        private const val PROBE_TIMEOUT_MS = 3_000
        private const val PROBE_RETRY_MS = 500L

        /** The last publication state of any publisher in this process. */
        @Volatile
        private var lastStatus: String? = null

        /** One line about Bonjour here: whether discovery is available and the last publication. */
        @JvmStatic
        fun bonjourStatus(context: Context): String {
            // Reports only whether the NSD service exists, not whether any registration succeeded.
            val available = context.applicationContext.getSystemService(Context.NSD_SERVICE) != null
            return "nsd=${if (available) "available" else "missing"} last=${lastStatus ?: "none"}"
        }

        /**
         * The question names of a DNS query message, or null for a response or a message that
         * does not parse. Compression pointers are followed within the message.
         */
        internal fun queryNames(message: ByteArray, length: Int): List<String>? {
            // Anything shorter than the 12-byte DNS header cannot be a query.
            if (length < 12) return null
            val flags = ((message[2].toInt() and 0xff) shl 8) or (message[3].toInt() and 0xff)
            // The top bit of the flags word is set on responses, which are not reported.
            if (flags and 0x8000 != 0) return null
            val questions = ((message[4].toInt() and 0xff) shl 8) or (message[5].toInt() and 0xff)
            // The question count is taken from the header as it stands. A count larger than the
            // message really holds ends in a read past length, and the result is then null.
            val names = ArrayList<String>(questions)
            var offset = 12
            repeat(questions) {
                val (name, next) = readName(message, length, offset) ?: return null
                names += name
                // Each question name is followed by 4 bytes of type and class, which are skipped.
                // A name ending at offset 29 puts the next question at 33.
                offset = next + 4
                // Equal to length is allowed, since the last question may end exactly at the
                // message end.
                if (offset > length) return null
            }
            return names
        }

        /**
         * Returns the dotted name and the offset just past its encoding where it started. When a
         * pointer was followed, that offset is two bytes past the first pointer, not past the
         * bytes the pointer led to.
         */
        private fun readName(message: ByteArray, length: Int, start: Int): Pair<String, Int>? {
            val labels = ArrayList<String>()
            var offset = start
            var end = -1
            var jumps = 0
            while (true) {
                if (offset >= length) return null
                val size = message[offset].toInt() and 0xff
                when {
                    size == 0 -> {
                        // The end is fixed only at the first terminator or pointer, so later jumps
                        // do not move it.
                        if (end < 0) end = offset + 1
                        return labels.joinToString(".") to end
                    }
                    // A length byte with its top two bits set starts a 14-bit compression pointer.
                    // For example, 0xC0 0x0C points to offset 12.
                    size and 0xc0 == 0xc0 -> {
                        // At most 16 pointers are followed, so pointers that form a loop end in
                        // null instead of spinning forever.
                        if (offset + 1 >= length || ++jumps > 16) return null
                        if (end < 0) end = offset + 2
                        // The target is not range-checked here; the bounds check at the top of the
                        // loop rejects a pointer past length.
                        offset = ((size and 0x3f) shl 8) or (message[offset + 1].toInt() and 0xff)
                    }
                    else -> {
                        if (offset + 1 + size > length) return null
                        // Labels are decoded as UTF-8 and later joined with dots, so "_airplay",
                        // "_tcp" and "local" become "_airplay._tcp.local".
                        labels += String(message, offset + 1, size, StandardCharsets.UTF_8)
                        offset += 1 + size
                    }
                }
            }
        }
    }
}

/** The name the receiver is announced and known by: "Car" and the last four digits of its device id. */
fun serviceName(config: AirPlayConfig): String = "Car " + config.deviceId.replace(":", "").takeLast(4).uppercase()
