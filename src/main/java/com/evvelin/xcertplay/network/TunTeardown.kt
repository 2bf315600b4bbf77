/*
 * Tracks tun interface teardown and decodes hotspot driver frequencies. awaitGone polls an
 * injected interface lister, using an injected clock and sleep, until every tun interface that
 * appeared after a snapshot has disappeared or a timeout passes. tunInterfaces supplies those
 * snapshots from /sys/class/net. take hands out one pending pair and clears it. read checks an AP
 * interface name, queries the native driver for a three-int reply, and converts that reply to MHz.
 */
package com.evvelin.xcertplay.network

import java.io.File
import java.util.regex.Pattern

internal object TunTeardown {
    data class Gone(val gone: Boolean, val waitedMillis: Long, val remaining: Set<String>) {
        fun line(): String = if (gone)
            "tun interfaces gone after $waitedMillis ms"
        else
            "tun interfaces still present after $waitedMillis ms: ${remaining.sorted().joinToString(",")}"
    }

    @Volatile var next: Pair<String, String>? = null

    @Synchronized
    fun take(): Pair<String, String>? = next.also { next = null }

    fun awaitGone(
        all: Set<String>,
        before: Set<String>,
        interfaces: () -> Iterable<String>,
        now: () -> Long,
        sleep: (Long) -> Unit,
        timeoutMillis: Long = 2_000L
    ): Gone {
        // Only interfaces absent from before are awaited, so ones that already existed are
        // ignored.
        val mine = all - before
        val start = now()
        while (true) {
            val remaining = interfaces().toMutableSet().also { it.retainAll(mine) }
            val waited = now() - start
            // With the default 2000 ms timeout, a check at 1980 ms sleeps only 20 ms, so the last
            // check lands on the deadline.
            if (remaining.isEmpty() || waited >= timeoutMillis)
                return Gone(remaining.isEmpty(), waited, remaining)
            sleep(minOf(50L, timeoutMillis - waited))
        }
    }

    fun tunInterfaces(): Set<String> = runCatching {
        // A null listing or any exception gives an empty set.
        File("/sys/class/net").list()?.filterTo(mutableSetOf()) { it.startsWith("tun") }.orEmpty()
    }.getOrDefault(emptySet())

    // Driver reports [errno, mantissa, exponent]; a zero exponent with a small mantissa is a channel number.
    fun read(iface: String, bandHint: String?, inferBand: Boolean): LegacyHotspotRadio.Reading {
        val apInterface = Pattern.compile("(?:ap|wlan|swlan|softap|p2p)[0-9]+|p2p-[A-Za-z0-9]+-[0-9]+")
        if (!apInterface.matcher(iface).matches())
            return LegacyHotspotRadio.Reading(null, "invalid AP interface")
        val driver = try {
            LegacyHotspotNative.INSTANCE.query(iface)
        } catch (_: LinkageError) {
            return LegacyHotspotRadio.Reading(null, "driver reader unavailable")
        }
        if (driver.size != 3)
            return LegacyHotspotRadio.Reading(null, "invalid driver response")
        if (driver[0] != 0)
            return LegacyHotspotRadio.Reading(null, "driver frequency query errno=${driver[0]}")
        // A band is inferred only when there is no hint, inferBand is set, and the exponent is
        // zero.
        val band = bandHint ?: if (inferBand && driver[2] == 0) {
            when (driver[1]) {
                in 1..14 -> "2.4 GHz"
                in 32..177 -> "5 GHz"
                else -> null
            }
        } else null
        val channel = driver[1]
        val exponent = driver[2]
        // For example, channel 6 with exponent 0 on 2.4 GHz gives 2407 + 30 = 2437 MHz. An
        // exponent-0 value of 1000 or more goes to the scaling branch instead.
        val mhz = if (channel <= 0 || exponent !in 0..9) null else if (exponent == 0 && channel < 1000) {
            when {
                band == "2.4 GHz" && channel in 1..13 -> 2407 + 5 * channel
                band == "2.4 GHz" && channel == 14 -> 2484
                band == "5 GHz" && channel in 32..177 -> 5000 + 5 * channel
                else -> null
            }
        } else {
            // For example, mantissa 241200 with exponent 4 gives 2,412,000,000 Hz, which is 2412
            // MHz and passes the channel-grid check.
            var value = channel.toLong()
            repeat(exponent) { value *= 10L }
            if (value % 1_000_000L != 0L) null else (value / 1_000_000L).takeIf { frequency ->
                frequency in 2412L..2472L && (frequency - 2412) % 5 == 0L ||
                    frequency == 2484L || frequency in 5160L..5885L && (frequency - 5000) % 5 == 0L
            }?.toInt()
        }
        return LegacyHotspotRadio.Reading(mhz, if (mhz == null) "unrecognized driver frequency" else null)
    }
}
