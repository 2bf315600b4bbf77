package com.evvelin.xcertplay.network

import android.system.Os
import android.system.OsConstants
import java.io.FileDescriptor
import java.io.IOException
import java.net.Socket

/**
 * TCP peer-health tuning of the AirPlay control connection: keepalive probes after 10 s of
 * silence, every 3 s, 3 of them, and a 20 s deadline for unacknowledged data, so a vanished iPhone
 * is noticed within about 20 s even while no video flows.
 */
object TcpLiveness {

    const val IDLE_SECONDS = 10
    const val INTERVAL_SECONDS = 3
    const val PROBE_COUNT = 3
    const val USER_TIMEOUT_MILLIS = 20_000

    // Linux option numbers of IPPROTO_TCP; the keepalive ones are not public in OsConstants.
    private const val TCP_KEEPIDLE = 4
    private const val TCP_KEEPINTVL = 5
    private const val TCP_KEEPCNT = 6
    private const val TCP_USER_TIMEOUT = 18

    /** Applies the keepalive and user-timeout options to the socket behind [fd]. */
    @JvmStatic
    fun setOptions(fd: FileDescriptor) {
        Os.setsockoptInt(fd, OsConstants.SOL_SOCKET, OsConstants.SO_KEEPALIVE, 1)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPIDLE, IDLE_SECONDS)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPINTVL, INTERVAL_SECONDS)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPCNT, PROBE_COUNT)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_USER_TIMEOUT, USER_TIMEOUT_MILLIS)
    }

    /**
     * The descriptor [socket] itself uses (not a duplicate: it must not be closed by the caller).
     * Android's Socket exposes it through the hidden `getFileDescriptor$`; older releases keep it
     * in the socket implementation's `fd` field.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun borrowedDescriptor(socket: Socket): FileDescriptor {
        runCatching {
            val method = Socket::class.java.getDeclaredMethod("getFileDescriptor\$")
            method.isAccessible = true
            (method.invoke(socket) as FileDescriptor?)?.let { return it }
        }
        return runCatching {
            val implField = Socket::class.java.getDeclaredField("impl").apply { isAccessible = true }
            val impl = implField.get(socket)
            var type: Class<*>? = impl.javaClass
            var fd: FileDescriptor? = null
            while (type != null && fd == null) {
                fd = runCatching {
                    type!!.getDeclaredField("fd").apply { isAccessible = true }.get(impl) as FileDescriptor?
                }.getOrNull()
                type = type.superclass
            }
            fd
        }.getOrNull()?.takeIf { it.valid() } ?: throw IOException("socket descriptor is not reachable")
    }
}
