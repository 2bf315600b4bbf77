package com.evvelin.xcertplay.network

import android.content.Context
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LocalAdb
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Postavlja IPv6 link-local rutu (`fe80::/64 dev <iface>`) kroz root.
 *
 * Putevi (vidi [Via]):
 *  1. su       — izravno kroz su
 *  2. adb-root — adbd koji radi kao root, po potrebi nakon `root:` restarta (`restartAsRoot`)
 *  3. adb-su   — `su` kroz adb shell, u obliku koji daje root
 *  4. adb-nms  — [AdbNmsRouteRepair] kroz adb shell, samo za SDK 24–28
 *  5. none     — ništa nije uspjelo
 */
object Ipv6RouteRepair {

    /** Oblik naredbe za popravak link-local rute. */
    val COMMAND = Regex("ip -6 route replace fe80::/64 dev [A-Za-z0-9_.-]{1,32}( table [A-Za-z0-9_.-]{1,32})?")

    val askedAdb = AtomicBoolean(false)

    /** How long one root run of a repair command may take. */
    const val COMMAND_TIMEOUT_SECONDS = 20L

    /** At most this much of a root run's output is kept. */
    const val MAX_OUTPUT_BYTES = 16 * 1024

    /** Exit code (null when the run did not finish) and output of one command run as root. */
    data class RootRun(val exitCode: Int?, val output: String)

    /**
     * Runs the repair [commands] as root. Only commands of the [COMMAND] form are run. The su path
     * ([runRoot], one command a call, when [rootAvailable]) comes first, unless [via] names an adb
     * path that worked before: then [runAdb] (one command a call) comes first. The first path on
     * which every command succeeds wins; otherwise the result is [Via.NONE].
     */
    fun run(
        commands: List<String>,
        rootAvailable: Boolean,
        runRoot: (String) -> RootRun,
        runAdb: (String) -> Attempt,
        via: Via?,
    ): Attempt {
        if (commands.isEmpty() || commands.any { !COMMAND.matches(it) }) {
            return Attempt(Via.NONE, ok = false, tried = false, "refused=bad-command")
        }
        val notes = ArrayList<String>()
        val tried = Ref.BooleanRef()
        val su = {
            trySu(rootAvailable, notes, tried, {
                // Stops at the first command that does not exit with 0, like `all` on the adb path.
                var last = RootRun(null, "")
                for (command in this) {
                    last = runRoot(command)
                    if (last.exitCode != 0) break
                }
                RootShell.Result(last.exitCode, last.output, last.exitCode == 0)
            }, commands)
        }
        val adb = {
            var result: Attempt? = null
            for (command in commands) {
                val one = runAdb(command)
                if (one.tried) tried.element = true
                if (!one.ok) {
                    notes += one.detail
                    result = null
                    break
                }
                result = one
            }
            result
        }
        val adbFirst = via != null && via != Via.SU && via != Via.NONE
        return (if (adbFirst) adb() ?: su() else su() ?: adb())
            ?: Attempt(Via.NONE, ok = false, tried = tried.element, notes.joinToString(" "))
    }

    /** Otvori adb vezu i pokušaj izvesti [commands] kao root: kroz root adbd, su u adb shellu ili NMS put. */
    fun tryAdb(
        openAdb: () -> AdbLink,
        notes: ArrayList<String>,
        tried: Ref.BooleanRef,
        commands: List<String>,
        sdk: Int,
    ): Attempt? {
        // A connection error is noted by its exception class name. Null lets the caller try
        // another path.
        val link = runCatching(openAdb).getOrElse {
            notes += "adb=error:${it.javaClass.simpleName}"
            return null
        }
        return link.use {
            notes += "adb=${it.access}"
            when (it.access) {
                LocalAdb.Access.READY -> {
                    val shell = it.shell ?: return@use null
                    var who = shell("id")
                    // shell nije root — pokušaj ponovo pokrenuti adbd kao root; greška vrijedi kao neuspjeh
                    if (!isRoot(who) && it.restartAsRoot?.let { restart -> runCatching(restart).getOrDefault(false) } == true) {
                        notes += "adbRootRestart=ok"
                        who = shell("id")
                    } else if (!isRoot(who) && it.restartAsRoot != null) {
                        notes += "adbRootRestart=no"
                    }
                    when {
                        // adbd već radi kao root — su nije potreban
                        isRoot(who) -> {
                            notes += "adbUid=0"
                            tried.element = true
                            // `all` stops at the first failing command, so later commands are not
                            // run. Each command is followed by `echo FA_RC=$?` so its own exit
                            // code is printed.
                            val ran = commands.all { c ->
                                ranOk(shell("$c; echo FA_RC=\$?"))
                            }
                            if (ran) Attempt(Via.ADB_ROOT, ok = true, tried = true, notes.joinToString(" "))
                            else { notes += "adb-root=failed"; null }
                        }
                        // adbd bez roota — root ide kroz su, ako ga ima
                        else -> {
                            // Takes the uid digits from `id`, e.g. "uid=2000(shell) gid=..." gives
                            // 2000.
                            notes += "adbUid=${Regex("""uid=(\d+)""").find(who ?: "")?.groupValues?.get(1) ?: "unknown"}"
                            val form = suForm(shell)
                            if (form != null) {
                                notes += "adbSu=${form.replace(' ', '_')}"
                                tried.element = true
                                val ran = commands.all { c ->
                                    ranOk(shell("${wrap(form, c)}; echo FA_RC=\$?"))
                                }
                                if (ran) Attempt(Via.ADB_SU, ok = true, tried = true, notes.joinToString(" "))
                                else { notes += "adb-su=failed"; null }
                            } else {
                                notes += "adbSu=none"
                                val iface = ifaceOf(commands)
                                if (iface != null && sdk in 24..28) {
                                    val r = AdbNmsRouteRepair.repair(sdk, iface) { command -> shell(command) }
                                    tried.element = true
                                    notes += "adbNms:${r.detail}"
                                    // Returning here still closes the link through `use`. A failed
                                    // NMS repair falls through to null.
                                    if (r.ok) return Attempt(Via.ADB_NMS, ok = true, tried = true, notes.joinToString(" "))
                                } else {
                                    notes += "adbNms=unavailable"
                                }
                                null
                            }
                        }
                    }
                }
                else -> null
            }
        }
    }

    fun trySu(
        suAvailable: Boolean,
        notes: ArrayList<String>,
        tried: Ref.BooleanRef,
        runSu: List<String>.() -> RootShell.Result,
        commands: List<String>,
    ): Attempt? {
        // `tried` stays false when su is absent, so this path is not counted as attempted.
        if (!suAvailable) { notes += "su=none"; return null }
        tried.element = true
        val shell = runSu(commands)
        return if (shell.ok) { notes += "su=ok"; Attempt(Via.SU, ok = true, tried = true, notes.joinToString(" ")) }
        else { notes += "su=failed(exit=${shell.exitCode ?: "none"})"; null }
    }

    /** Oblik `su` poziva koji kroz [shell] daje root, ili null. */
    fun suForm(shell: (String) -> String?): String? = when {
        // Tries `su -c` first; `su 0` only if that does not give uid 0.
        isRoot(shell("su -c id")) -> "su -c"
        isRoot(shell("su 0 id")) -> "su 0"
        else -> null
    }

    /** Omota [command] u zadani oblik `su` poziva. */
    internal fun wrap(form: String, command: String) =
        if (form == "su -c") "su -c '$command'" else "su 0 $command"

    /**
     * The start-or-whitespace guard stops "euid=0(" from matching. Null output is never root.
     */
    fun isRoot(who: String?): Boolean = who != null && Regex("""(^|\s)uid=0\(""").containsMatchIn(who)

    /** Naredba je završila s izlaznim kodom 0. */
    fun ranOk(out: String?): Boolean = out != null && out.lineSequence().any { it.trim() == "FA_RC=0" }

    /** Sučelje iz prvog `dev <iface>` u naredbama, samo ako je valjano ime sučelja. */
    internal fun ifaceOf(commands: List<String>): String? =
        commands.firstNotNullOfOrNull { Regex("""\bdev (\S+)""").find(it)?.groupValues?.get(1) }?.takeIf { Regex("""[A-Za-z0-9_.-]{1,32}""").matches(it) }

    fun openAdb(context: Context, usbLive: Boolean, port: Int): AdbLink {
        val adb = LocalAdb(AdbKeys.load(context), port, 2)
        val access = adb.connect(usbLive)
        val ready = access == LocalAdb.Access.READY
        return AdbLink(
            access = access,
            shell = if (ready) adb::shell else null,
            // shell, root restart i spori shell postoje samo uz povezan adbd
            restartAsRoot = if (ready) { { restartAdbAsRoot(adb) } } else null,
            slowShell = if (ready) adb::slowShell else null,
            close = adb::close,
        )
    }

    /** Traži od adbd-a `root:` i čeka ponovno spajanje ako se adbd restartira; true ako je adbd sada root. */
    private fun restartAdbAsRoot(adb: LocalAdb): Boolean {
        // Locks the adb instance so the `root:` request and reconnect are not interleaved with
        // other code locking the same object.
        val result = synchronized(adb) {
            val socket = adb.socket
            // Reuses an open socket, otherwise reconnects with `usbLive = false`.
            if ((socket != null && !socket.isClosed) || adb.connect(false) == LocalAdb.Access.READY) {
                when (val out = adb.openService(5_000, "root:")) {
                    null -> LocalAdb.RootResult.FAILED
                    else -> when {
                        // This check runs before "restarting", so an adbd that is already root is
                        // not treated as a restart.
                        out.contains("already running as root", ignoreCase = true) -> LocalAdb.RootResult.ALREADY_ROOT
                        out.contains("cannot run as root", ignoreCase = true) ||
                            out.contains("production builds", ignoreCase = true) ||
                            out.contains("not allowed", ignoreCase = true) -> LocalAdb.RootResult.UNSUPPORTED
                        out.contains("restarting", ignoreCase = true) -> {
                            // The restart drops the current connection, so the old socket is
                            // closed before polling for the new adbd.
                            adb.closeQuietly()
                            val deadline = System.currentTimeMillis() + 6_000
                            var back: LocalAdb.RootResult? = null
                            while (System.currentTimeMillis() < deadline) {
                                try {
                                    // Polls every 300 ms until the 6 s deadline, about 20
                                    // reconnect attempts. If none succeeds, `back` stays null and
                                    // the result is FAILED.
                                    Thread.sleep(300L)
                                } catch (e: InterruptedException) {
                                    // Restores the interrupt flag for the caller. Leaving the loop
                                    // here ends as FAILED.
                                    Thread.currentThread().interrupt()
                                    break
                                }
                                if (adb.connect(false) == LocalAdb.Access.READY) {
                                    back = LocalAdb.RootResult.RESTARTED
                                    break
                                }
                            }
                            back ?: LocalAdb.RootResult.FAILED
                        }
                        else -> LocalAdb.RootResult.FAILED
                    }
                }
            } else {
                LocalAdb.RootResult.FAILED
            }
        }
        // UNSUPPORTED and FAILED both give false, which the caller records as `adbRootRestart=no`.
        return result == LocalAdb.RootResult.RESTARTED || result == LocalAdb.RootResult.ALREADY_ROOT
    }

    class AdbLink(
        val access: LocalAdb.Access,
        val shell: ((String) -> String?)?,
        val restartAsRoot: (() -> Boolean)?,
        val slowShell: ((String) -> String?)?,
        val close: () -> Unit,
    ) {
        inline fun <R> use(block: (AdbLink) -> R?): R? = try {
            block(this)
        } finally {
            // A failing close is ignored so it cannot replace the block's result or exception.
            runCatching(close)
        }
    }

    /** [tried] = je li pokušan ijedan put do roota. */
    data class Attempt(@JvmField val via: Via, val ok: Boolean, @JvmField val tried: Boolean, val detail: String) {
        /**
         * e.g. "via=su ok=true su=ok".
         */
        override fun toString() = "via=${via.key} ok=$ok $detail"
    }

    enum class Via(val key: String) { SU("su"), ADB_ROOT("adb-root"), ADB_SU("adb-su"), ADB_NMS("adb-nms"), NONE("none") }
}
