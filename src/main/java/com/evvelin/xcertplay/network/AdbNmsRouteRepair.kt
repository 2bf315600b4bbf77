package com.evvelin.xcertplay.network

import java.util.regex.Pattern

object AdbNmsRouteRepair {
    data class Result(val ok: Boolean, val detail: String)
    val IFACE = Regex("[A-Za-z0-9_.-]{1,32}")
    data class Codes(val listInterfaces: Int, val getInterfaceConfig: Int,
                     val listTetheredInterfaces: Int, val addRoute: Int)
    fun call(code: Int, tail: String) = "service call network_management $code" + if (tail.isEmpty()) "" else " $tail"

    fun repair(sdk: Int, iface: String, exec: (String) -> String?): Result {
        // The interface name is placed unquoted in a shell command, so anything outside this
        // pattern is refused before any call is made.
        if (!IFACE.matches(iface)) return Result(false, "refused=bad-iface")
        // Transaction codes differ per SDK level, so an SDK not listed here is refused rather than
        // guessed.
        val c = when (sdk) {
            24 -> Codes(3, 4, 24, 13)
            25 -> Codes(4, 5, 25, 14)
            26 -> Codes(4, 5, 25, 14)
            27 -> Codes(4, 5, 26, 15)
            28 -> Codes(4, 5, 25, 14)
            else -> return Result(false, "refused=unknown-sdk($sdk)")
        }
        val listed = parseStringArray(exec(call(c.listInterfaces, "")))
            ?: return Result(false, "refused=listInterfaces-unparsable(code=${c.listInterfaces})")
        if (listed.none { it == iface }) return Result(false, "refused=iface-not-listed(code=${c.listInterfaces})")
        val cfg = words(exec(call(c.getInterfaceConfig, "s16 $iface")))
        // The reply must start with status word 0 followed by 1; anything else is reported under
        // the -null detail.
        if (cfg == null || cfg.size < 2 || cfg[0] != 0L || cfg[1] != 1L)
            return Result(false, "refused=getInterfaceConfig-null(code=${c.getInterfaceConfig})")
        val tethered = parseStringArray(exec(call(c.listTetheredInterfaces, "")))
            ?: return Result(false, "refused=listTethered-unparsable(code=${c.listTetheredInterfaces})")
        if (tethered.none { it == iface }) return Result(false, "refused=iface-not-in-local-network(code=${c.listTetheredInterfaces})")
        val routeTail = "i32 99 i32 1 s16 android.net.IpPrefix i32 16 i32 33022 i32 0 i32 0 i32 0 i32 64 i32 -1 s16 $iface i32 1"
        // The first reply word is the exception status, where 0 means success. A non-zero value is
        // shown as unsigned hex, so -1 prints as 0xffffffff.
        val ex = words(exec(call(c.addRoute, routeTail)))?.firstOrNull()?.toInt()
        return if (ex == 0) Result(true, "addRoute(code=${c.addRoute}) ok")
        else Result(false, if (ex == null) "addRoute(code=${c.addRoute}) no-reply" else "addRoute(code=${c.addRoute}) exception=0x${(ex.toLong() and 0xFFFFFFFFL).toString(16)}")
    }

    // Extracts the 32-bit hex words from a `service call` Parcel dump.
    internal fun words(reply: String?): List<Long>? {
        if (reply == null) return null
        val idx = reply.indexOf("Parcel(")
        if (idx < 0) return null
        val out = ArrayList<Long>()
        for (line in reply.substring(idx + 7).lineSequence()) {
            // Offset labels such as "0x00000010:" are blanked so they are not read as data words,
            // and everything after a quote is dropped.
            val cleaned = Pattern.compile("0x[0-9a-fA-F]+:").matcher(line).replaceAll(" ").let { if (it.indexOf('\'') >= 0) it.substring(0, it.indexOf('\'')) else it }
            Regex("\\b[0-9a-fA-F]{8}\\b").findAll(cleaned).forEach { out.add(it.value.toLong(16)) }
        }
        // An empty result is treated the same as no reply.
        return out.ifEmpty { null }
    }

    // Decodes a String[] reply: status word, count, then per string a length and UTF-16 chars packed two per word.
    internal fun parseStringArray(reply: String?): List<String>? {
        val w = words(reply) ?: return null
        if (w.getOrNull(0) != 0L) return null
        val n = w.getOrNull(1)?.toInt() ?: return null
        // The bound stops a corrupt count from forcing a huge allocation.
        if (n < 0 || n > 4096) return null
        val out = ArrayList<String>(n)
        var i = 2
        repeat(n) {
            val len = w.getOrNull(i++)?.toInt() ?: return null
            // A negative length marks a null entry, which is kept as an empty string.
            if (len < 0) { out.add(""); return@repeat }
            val sb = StringBuilder(len)
            // The chars plus a terminating NUL are packed two per word, e.g. len 5 gives 3 words
            // and len 4 also gives 3.
            val words = (len + 2) / 2
            var written = 0
            repeat(words) {
                val parcelWord = w.getOrNull(i++) ?: return null
                val lo = (parcelWord and 0xFFFF).toInt().toChar()
                val hi = (parcelWord ushr 16 and 0xFFFF).toInt().toChar()
                if (written < len) { sb.append(lo); written++ }
                if (written < len) { sb.append(hi); written++ }
            }
            out.add(sb.toString())
        }
        return out
    }
}
