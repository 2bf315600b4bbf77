/*
 * Serves a diagnostic report, wrapped in JSON, over plain HTTP on a Wi-Fi-side IPv4 address for a
 * fixed lifetime. start picks an interface with chooseAddress from the list built by
 * listInterfaces. serve then replaces any running Server under lock and puts a random token in the
 * path. Server binds an ephemeral port and runs an accept loop on a daemon thread that hands each
 * connection to its own thread, allowing up to eight clients at once and scheduling each accepted
 * socket to close after five seconds. After LIFETIME_MS, or once stop is called, requests are
 * refused and the server shuts itself down.
 */
package com.evvelin.xcertplay

import android.os.SystemClock
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal object DiagnosticReportHttp {
    /**
     * Outcome of start; NoWifiAddress carries describe's summary of up interfaces with IPv4
     * addresses, so the caller can show what was seen.
     */
    sealed class StartResult {
        data class Started(val session: Session) : StartResult()
        data class NoWifiAddress(val seen: ArrayList<String>) : StartResult()
        data class Failed(val reason: String) : StartResult()
    }

    /**
     * expiresAtElapsed is on the SystemClock.elapsedRealtime clock, so compare it against that
     * clock, not wall time.
     */
    data class Session(
        val url: String,
        val token: String?,
        val port: Int,
        val expiresAtElapsed: Long,
        val interfaceName: String?,
        val host: String
    )

    private class Server(
        private val bind: InetAddress,
        private val payload: ByteArray,
        private val token: String?
    ) {
        /**
         * Written by stop from any thread and read by the accept loop and isLive, hence volatile.
         */
        @Volatile
        var stopped = false
            private set

        private val socket = ServerSocket()
        /**
         * Client threads in flight: incremented by serve before spawning, decremented in handle's
         * finally or when spawning fails.
         */
        private val active = AtomicInteger(0)
        /**
         * A single daemon thread that force-closes each client socket five seconds after accept,
         * bounding how long a slow client holds a slot.
         */
        private val reaper = ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable).apply { isDaemon = true }
        }
        /**
         * Base time for isLive; set only after a successful bind.
         */
        private var startedAt = 0L

        /** The port the server was bound to. */
        val port: Int
            get() = socket.localPort

        /**
         * Binds to an ephemeral port on [bind]. On a bind failure the server is stopped and the
         * [IOException] is rethrown to the caller.
         */
        fun start() {
            val server = socket
            try {
                server.reuseAddress = true
                // Port 0 lets the system pick a free port, which is read back through port; the
                // backlog is 8.
                server.bind(InetSocketAddress(bind, 0), 8)
                // The one-second accept timeout wakes the loop regularly, so lifetime expiry is
                // noticed even when no client connects.
                server.soTimeout = 1_000
            } catch (e: IOException) {
                // stop closes the socket and shuts down the reaper, so a Server that failed to
                // bind leaves no thread behind.
                stop()
                throw e
            }
            startedAt = SystemClock.elapsedRealtime()
            Thread(
                { serve() },
                "renbedor-diag-http"
            ).apply {
                isDaemon = true
                start()
            }
        }

        fun stop() {
            stopped = true
            runCatching { socket.close() }
            reaper.shutdownNow()
        }

        private fun serve() {
            while (!stopped) {
                val client = try {
                    socket.accept()
                } catch (_: IOException) {
                    // After stop() closes the socket, accept throws, and the loop exits here; a
                    // server past its lifetime stops itself on the next accept timeout.
                    if (!isLive()) { stop(); return }
                    continue
                }
                if (!isLive()) {
                    runCatching { client.close() }
                    stop()
                    return
                }
                // With eight clients already in flight, a new connection is dropped without a
                // response rather than queued.
                if (active.get() >= 8) {
                    runCatching { client.close() }
                    continue
                }
                active.incrementAndGet()
                // If scheduling or thread creation fails, the slot is released and the client
                // closed, so active stays accurate.
                try {
                    reaper.schedule(Runnable { runCatching { client.close() } }, 5, TimeUnit.SECONDS)
                    Thread({ handle(client) }, "renbedor-diag-client").apply {
                        isDaemon = true
                        start()
                    }
                } catch (_: OutOfMemoryError) {
                    active.decrementAndGet()
                    runCatching { client.close() }
                } catch (_: RuntimeException) {
                    active.decrementAndGet()
                    runCatching { client.close() }
                }
            }
        }

        private fun handle(client: Socket) {
            try {
                client.use { current ->
                    current.soTimeout = 2_000
                    val request = readLine(current.getInputStream()) ?: return
                    // The request line must be METHOD PATH VERSION, with an uppercase-letter
                    // method of 3 to 8 characters and HTTP/1.0 or HTTP/1.1; anything else closes
                    // the connection without a reply.
                    val first = request.split(' ', limit = 3)
                    if (first.size != 3 ||
                        first[0].length !in 3..8 ||
                        first[0].any { !it.isLetter() || !it.isUpperCase() } ||
                        (first[2] != "HTTP/1.0" && first[2] != "HTTP/1.1")
                    ) return
                    var finished = false
                    // Up to 32 header lines are read and discarded; the request is answered only
                    // if a blank line ends them within that count and no line exceeds 1,024
                    // characters.
                    for (i in 0 until 32) {
                        val line = readLine(current.getInputStream()) ?: return@handle
                        if (line.length > 1_024) return@handle
                        if (line.isEmpty()) {
                            finished = true
                            break
                        }
                    }
                    if (!finished) return@handle
                    val path = first[1]
                    val expected = token?.let { "/diagnostic/$it" } ?: "/diagnostic"
                    // A match needs the server still live and the exact token path, with or
                    // without one trailing slash; with token ab12, both /diagnostic/ab12 and
                    // /diagnostic/ab12/ match. HTTP/1.1 requests must also use GET or HEAD, while
                    // the method of HTTP/1.0 requests is not checked.
                    val valid = isLive() &&
                        (path == expected || path == "$expected/") &&
                        (first[2] != "HTTP/1.1" || request.split(' ', limit = 3).getOrNull(0) in setOf("GET", "HEAD"))
                    val body = if (valid) payload else "Not found\n".toByteArray()
                    val status = if (!valid) "404 Not Found" else "200 OK"
                    // HEAD gets the same headers, including the body's Content-Length, but no
                    // body.
                    val head = request.startsWith("HEAD ")
                    val unavailable = "no-store"
                    var output = current.getOutputStream()
                    output.write(
                        "HTTP/1.1 $status\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: ${body.size}\r\nCache-Control: $unavailable\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n".toByteArray()
                    )
                    if (!head) output.write(body)
                    output.flush()
                }
            } catch (_: IOException) {
            } finally {
                // Runs on early return and on IO failure alike, freeing the slot taken in serve.
                active.decrementAndGet()
            }
        }

        private fun isLive(): Boolean = !stopped && SystemClock.elapsedRealtime() - startedAt < LIFETIME_MS

        companion object {
            /**
             * Reads bytes as single characters up to a newline and drops a trailing CR. It stops
             * at 2,048 characters and returns what it has, so an overlong line is split across
             * calls. At end of stream it returns the partial line, or null if nothing was read.
             */
            fun readLine(stream: InputStream): String? {
                val bytes = StringBuilder()
                while (bytes.length < 2_048) {
                    val ch = stream.read()
                    if (ch < 0) return bytes.toString().ifEmpty { null }
                    if (ch == 10) return bytes.toString().trimEnd('\r')
                    bytes.append(ch.toChar())
                }
                return bytes.toString()
            }
        }
    }

    internal fun chooseAddress(interfaces: List<Iface>): Pair<Iface, String>? {
        return interfaces
            .filter { it.up && !it.loopback }
            .mapNotNull { iface ->
                val name = iface.name.lowercase(Locale.US)
                if (rejectedPrefixes.any(name::startsWith)) return@mapNotNull null
                val priority = when {
                    name.startsWith("softap") || name.startsWith("swlan") || name.startsWith("ap") -> 0
                    name.startsWith("wlan") -> 1
                    name.startsWith("p2p") -> 2
                    else -> return@mapNotNull null
                }
                priority to iface
            }
            .sortedBy { it.first }
            .firstNotNullOfOrNull { (_, iface) ->
                iface.ipv4.firstOrNull { it.count { ch -> ch == '.' } == 3 && !it.startsWith("127.") && !it.startsWith("169.254.") && it != "0.0.0.0" }
                    ?.let { iface to it }
            }
    }

    internal fun describe(interfaces: List<Iface>): ArrayList<String> = ArrayList(interfaces
        .filter { it.up && it.ipv4.isNotEmpty() }
        .map { "${it.name} ${it.ipv4.joinToString("/")}" })

    internal data class Iface(
        val name: String,
        val up: Boolean,
        val loopback: Boolean,
        val ipv4: ArrayList<String>
    )

    /**
     * A flag that throws when queried counts as false, a null enumeration yields an empty list,
     * and only IPv4 addresses are kept.
     */
    fun listInterfaces(): ArrayList<Iface> = Collections.list(NetworkInterface.getNetworkInterfaces() ?: Collections.enumeration(emptyList())).mapTo(ArrayList()) { iface ->
        Iface(
            iface.name,
            runCatching { iface.isUp }.getOrDefault(false),
            runCatching { iface.isLoopback }.getOrDefault(false),
            Collections.list(iface.inetAddresses).filterIsInstance<Inet4Address>().mapNotNullTo(ArrayList()) { it.hostAddress }
        )
    }

    /** How long a served report stays reachable. */
    const val LIFETIME_MS = 10 * 60_000L

    /**
     * Serves [report] on the head unit's Wi-Fi (hotspot, station or Wi-Fi Direct) address, so a
     * phone or computer on the same network can open the returned URL. A server already running
     * is stopped first; only one report is served at a time.
     */
    fun start(report: String, interfaces: List<Iface> = listInterfaces()): StartResult {
        // chosen.second is the IPv4 text, which serve also uses as the bind host.
        val chosen = chooseAddress(interfaces) ?: return StartResult.NoWifiAddress(describe(interfaces))
        return serve(report, chosen.first.name, chosen.second)
    }

    /** Serves [report] on [host] with a fresh random token in its path. */
    internal fun serve(report: String, interfaceName: String?, host: String): StartResult = synchronized(lock) {
        // Stopping the old server first frees its port and leaves only one token live.
        server?.stop()
        server = null
        // 12 random bytes become a 24-character lowercase hex token.
        val token = ByteArray(12).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // The report is wrapped as a JSON object under the key report, so JSONObject does the
        // string escaping.
        val payload = JSONObject().put("report", report).toString().toByteArray(Charsets.UTF_8)
        val next = Server(InetAddress.getByName(host), payload, token)
        try {
            next.start()
        } catch (e: IOException) {
            // After a bind failure server stays null, so no report is served afterwards.
            return StartResult.Failed("${e.javaClass.simpleName}: ${e.message}")
        }
        server = next
        StartResult.Started(
            Session("http://$host:${next.port}/diagnostic/$token", token, next.port,
                SystemClock.elapsedRealtime() + LIFETIME_MS, interfaceName, host)
        )
    }

    /** Stops serving the report; later requests are refused. */
    fun stop() = synchronized(lock) {
        server?.stop()
        server = null
    }

    /**
     * Checked before the priority table, so interfaces such as usb0 or eth0 are never chosen.
     */
    private val rejectedPrefixes = listOf("lo", "tun", "rmnet", "ccmni", "ppp", "dummy", "rndis", "usb", "eth", "bt-pan")
    /**
     * Guards server across serve and stop.
     */
    private val lock = Any()
    private var server: Server? = null
}
