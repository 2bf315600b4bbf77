package com.evvelin.xcertplay.compat

import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.SocketException
import java.net.UnknownHostException

/**
 * Binds sockets to a local address. Several candidate addresses (an optional specific address,
 * the IPv6 wildcard `::` and the IPv4 wildcard `0.0.0.0`) are tried in turn, and the first socket
 * that binds is returned.
 */
object AnyLocalBind {

    /** Handed to [scoped] by [candidates]. */
    val interfaceScope = InterfaceScopeLambda(0)

    /** Binds a [DatagramSocket] on an OS-assigned port; [configure] runs on the unbound socket. */
    @Throws(BindFailedException::class, UnknownHostException::class)
    fun bindDatagram(
        address: InetAddress?,
        logger: ((String) -> Unit)?,
        configure: (DatagramSocket) -> Unit,
    ): DatagramSocket =
        bindFirst(
            what = "DatagramSocket",
            candidates = candidates(address, false),
            port = 0,
            logger = logger,
            create = { DatagramSocket(null) },
            close = { (it as DatagramSocket).close() },
            bindOne = { socket, bindAddress ->
                configure(socket as DatagramSocket)
                socket.bind(bindAddress)
            }) as DatagramSocket

    /**
     * Binds a listening [ServerSocket]. When [preferAddress] is set, a specific [address] is tried
     * before the wildcards.
     *
     * @param configure receives the unbound socket and runs before `bind`.
     * @throws BindFailedException when no candidate address could be bound.
     */
    @Throws(BindFailedException::class, UnknownHostException::class)
    fun bindServer(
        address: InetAddress?,
        port: Int = 0,
        backlog: Int = 50,
        preferAddress: Boolean = false,
        logger: ((String) -> Unit)? = null,
        configure: (ServerSocket) -> Unit = {},
    ): ServerSocket = bindServer(candidates(address, preferAddress), port, backlog, logger, configure)

    /** Same as above, on a caller-supplied candidate list. */
    @Throws(BindFailedException::class)
    fun bindServer(
        candidates: List<InetAddress>,
        port: Int,
        backlog: Int,
        logger: ((String) -> Unit)?,
        configure: (ServerSocket) -> Unit,
    ): ServerSocket =
        bindFirst(
            what = "ServerSocket",
            candidates = candidates,
            port = port,
            logger = logger,
            create = { ServerSocket() },
            close = { (it as ServerSocket).close() },
            // `configure` runs on the unbound socket, then the socket is bound with the backlog.
            bindOne = ServerBindLambda(configure, backlog, 0)) as ServerSocket

    /**
     * Creates a socket per candidate address and binds it on [port], returning the first one that
     * binds. A socket that fails to bind is closed and the next candidate is tried. When binding
     * only succeeded after earlier failures, the failures are reported to [logger].
     */
    @Throws(BindFailedException::class)
    fun bindFirst(
        what: String,
        candidates: List<InetAddress>,
        port: Int,
        logger: ((String) -> Unit)?,
        create: () -> Any,
        close: (Any) -> Unit,
        bindOne: (Any, InetSocketAddress) -> Unit,
    ): Any {
        // Every failed candidate is recorded here. The list feeds the success log and, when
        // nothing binds, the exception message and cause.
        val attempts = ArrayList<Attempt>()
        for (address in candidates) {
            var socket: Any? = null
            try {
                val created = create()
                // The socket is stored before binding so the catch block can close it. If create()
                // itself throws, socket stays null and there is nothing to close.
                socket = created
                bindOne(created, InetSocketAddress(address, port))
                // A bind on the first candidate is silent; the logger is only called after earlier
                // failures.
                if (attempts.isEmpty()) return created
                val msg = "$what bound ${describe(address)}:$port after ${attempts.joinToString("; ")}"
                if (logger != null) {
                    // A failing logger must not lose the socket that did bind.
                    try {
                        logger(msg)
                    } catch (ignored: Exception) {
                    }
                }
                return created
            } catch (error: Exception) {
                // A failure in create(), in configure or in bind is recorded the same way, and the
                // next candidate is tried.
                attempts.add(Attempt(address, port, error))
                if (socket != null) {
                    try {
                        close(socket)
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
        // Empty candidates also end here, with zero attempts, the message "no address to try" and
        // no cause.
        throw BindFailedException(what, attempts)
    }

    /**
     * Human-readable form of an address: the IPv6 wildcard is `::`; an IPv6 address without a
     * `%zone` in its text gets the name of its scoped interface (or its non-zero scope id) appended.
     * Everything else is `hostAddress` unchanged.
     */
    fun describe(address: InetAddress): String {
        if (address is Inet6Address) {
            if (address.isAnyLocalAddress) return "::"
            // Falls back to toString() when hostAddress is null.
            val text = address.hostAddress ?: address.toString()
            // A zone already in the text is kept as is, so no second `%` is appended.
            if ('%' in text) return text
            val ownerName = address.scopedInterface?.name
                ?: address.scopeId.takeIf { it != 0 }?.toString()
            return if (ownerName != null) "$text%$ownerName" else text
        }
        return address.hostAddress ?: address.toString()
    }

    /**
     * Candidate bind addresses in the order they are tried, without duplicates. A wildcard
     * [address] counts as none. From API 21 on, `::` comes first, followed by `0.0.0.0` unless the
     * address is IPv6; below API 21 an IPv6 address is tried with its zone before `0.0.0.0`.
     */
    @Throws(UnknownHostException::class)
    fun candidates(address: InetAddress?, preferAddress: Boolean): ArrayList<InetAddress> {
        // An unknown SDK level counts as the newest.
        val sdk = if (RealApi.SDK_INT > 0) RealApi.SDK_INT else Int.MAX_VALUE
        val specific = address?.takeIf { !it.isAnyLocalAddress }

        val ordered = ArrayList<InetAddress>()
        if (preferAddress && specific != null) {
            // With preferAddress, the specific address goes ahead of every wildcard.
            ordered += scoped(specific, interfaceScope)
        }
        if (sdk >= 21) {
            // Sixteen zero bytes make the IPv6 wildcard. From API 21 on, an IPv6 specific address
            // is tried only via preferAddress. For example, fe80::1 without preferAddress gives
            // [::].
            ordered += InetAddress.getByAddress(ByteArray(16)) // `::`
            if (specific !is Inet6Address) {
                ordered += inet4Any() // `0.0.0.0`
            }
        } else if (specific is Inet6Address) {
            ordered += scoped(specific, interfaceScope)
            ordered += inet4Any()
        } else {
            ordered += inet4Any()
        }
        // Dedupe preserving order; `describe()` is the key for both IPv4 and IPv6.
        val seen = HashSet<String>()
        val deduped = ArrayList<InetAddress>()
        for (a in ordered) if (seen.add(describe(a))) deduped.add(a)
        return deduped
    }

    /** PendingIntent flags: FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE from API 31 on. */
    fun flags(): Int = (if (RealApi.SDK_INT >= 31) 33554432 else 0) or 0x8000000

    /** The IPv4 wildcard `0.0.0.0`. */
    @Throws(UnknownHostException::class)
    fun inet4Any(): InetAddress = InetAddress.getByAddress(ByteArray(4))

    /** The network interface that carries [address], or null if none does. */
    @Throws(SocketException::class)
    fun ownerOf(address: Inet6Address): NetworkInterface? {
        // Only the raw 16 bytes are compared, so any zone on either side is ignored.
        val target = address.address
        // A null enumeration is treated as no interfaces, so there is no owner.
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
        while (interfaces.hasMoreElements()) {
            val iface = interfaces.nextElement()
            val inet = iface.inetAddresses
            while (inet.hasMoreElements()) {
                val candidate = inet.nextElement()
                // The first interface carrying the same bytes wins.
                if (candidate is Inet6Address && candidate.getAddress().contentEquals(target)) return iface
            }
        }
        return null
    }

    /**
     * For a zoneless link-local IPv6 address, the same address scoped to the interface that owns
     * it (by interface object, else by interface index). Any other address, or one whose owner
     * cannot be found, is returned unchanged.
     */
    fun scoped(address: InetAddress, interfaceScope: InterfaceScopeLambda): InetAddress {
        if (address !is Inet6Address) return address
        val isLinkLocal = address.isLinkLocalAddress
        // Addresses that already have a scope id or interface are left alone.
        if (!isLinkLocal || address.scopeId != 0 || address.scopedInterface != null) return address
        // Enumeration failures are swallowed and the address is returned unscoped.
        val owner = runCatching { ownerOf(address) }.getOrNull() ?: return address
        // Scoping by interface object is tried first. If that throws, the interface index is used
        // instead.
        val withOwner = runCatching { Inet6Address.getByAddress(null, address.getAddress(), owner) }.getOrNull()
            ?: runCatching { Inet6Address.getByAddress(null, address.getAddress(), owner.indexCompat) }.getOrNull()
        return withOwner ?: address
    }

    class BindFailedException(what: String, attempts: ArrayList<Attempt>
    ) : SocketException(
        "$what bind failed on every address tried (${attempts.size}): ${attempts.joinToString("; ").ifEmpty { "no address to try" }}"
    ) {
        init {
            // Only the last failure becomes the cause; earlier ones appear only in the message.
            // With no attempts there is no cause.
            attempts.lastOrNull()?.let { initCause(it.error) }
        }
    }

    class Attempt(
        val address: InetAddress,
        val port: Int,
        val error: Exception
    ) {
        /**
         * This is the text joined into both the success log and the exception message.
         */
        override fun toString(): String = "${describe(address)}:$port -> ${error.javaClass.simpleName}: ${error.message}"
    }
}
