package com.evvelin.xcertplay.network

import android.content.Context
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LocalAdb

/**
 * The persisted network ADB port (`persist.adb.tcp.port`): the head unit's adbd listens on it
 * after every boot, which is how the app reaches its own adbd on the loopback address. It can be
 * set through su and cleared again through su or through adb itself.
 */
object NetworkAdbPersistence {

    const val PROPERTY = "persist.adb.tcp.port"

    /** The port the app's local adb client dials. */
    const val PORT = 5555

    /** What one set or clear did. */
    sealed class Result {
        data class Done(val detail: String) : Result()
        data class Failed(val detail: String) : Result()

        /** Nothing to do, or no way to do it. */
        object Skipped : Result() {
            override fun toString() = "Skipped"
        }
    }

    /** A system property, or null when it is unset or cannot be read. */
    @JvmStatic
    fun systemProperty(name: String): String? = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as String?
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * Tries [su] when su is available and takes it when it is done; otherwise [adb], unless that
     * had no way in ([Result.Skipped]); otherwise [skipped]. Returns the route taken and its result.
     */
    @JvmStatic
    fun viaSuThenAdb(
        suAvailable: Boolean,
        su: () -> Result,
        adb: () -> Result,
        skipped: () -> Result,
    ): Pair<String, Result> {
        if (suAvailable) {
            val result = su()
            if (result is Result.Done) return "su" to result
        }
        val result = adb()
        if (result !is Result.Skipped) return "adb" to result
        return "none" to skipped()
    }

    /** Clears the persisted port through su. */
    @JvmStatic
    fun clearWithSu(): Result {
        val run = RootShell.run(listOf("setprop $PROPERTY ''"), 4_000L)
        return verified(run.ok, cleared = true, detail = run.toString())
    }

    /** Clears the persisted port through the app's own adbd (no approval prompt). */
    @JvmStatic
    fun clearWithAdb(context: Context): Result {
        val adb = LocalAdb(AdbKeys.load(context.applicationContext ?: context), PORT, 2)
        return try {
            val access = adb.connect(false)
            if (access != LocalAdb.Access.READY) return Result.Skipped
            val out = adb.shell("setprop $PROPERTY ''; echo FA_RC=\$?")
            verified(Ipv6RouteRepair.ranOk(out), cleared = true, detail = out?.trim().orEmpty())
        } finally {
            adb.close()
        }
    }

    /**
     * Makes sure the port is persisted. With [rootAllowed] and su present it is set through su;
     * otherwise nothing is changed. Each step is told to [log].
     */
    @JvmStatic
    fun ensurePersisted(rootAllowed: Boolean, log: (String) -> Unit): Result {
        val current = systemProperty(PROPERTY)?.trim()
        if (current == PORT.toString()) {
            log("network ADB port already persisted ($PORT)")
            return Result.Done("already $PORT")
        }
        if (!rootAllowed || !RootShell.available()) {
            log("network ADB port not persisted (current=${current ?: "none"}); no root")
            return Result.Skipped
        }
        val run = RootShell.run(listOf("setprop $PROPERTY $PORT"), 4_000L)
        val result = verified(run.ok, cleared = false, detail = run.toString())
        log("network ADB port persist via su: $result")
        return result
    }

    private fun verified(ran: Boolean, cleared: Boolean, detail: String): Result {
        if (!ran) return Result.Failed(detail)
        val now = systemProperty(PROPERTY)?.trim()
        val ok = if (cleared) now.isNullOrEmpty() else now == PORT.toString()
        return if (ok) Result.Done(detail) else Result.Failed("$detail property=${now ?: "unset"}")
    }
}
