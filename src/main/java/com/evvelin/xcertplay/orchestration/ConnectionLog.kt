/*
 * Keeps an in-memory, time-ordered log of connection events for the current attempt, each tagged
 * with a layer and a direction. beginAttempt resets the time origin and clears the history. record
 * stamps each entry with milliseconds since that origin, caps the history, and passes the entry to
 * listeners. note, tx and rx are shorthands that fix the direction and, for tx and rx, the name.
 */
package com.evvelin.xcertplay.orchestration

import android.os.SystemClock
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList

object ConnectionLog {

    enum class Dir { TX, RX, NOTE }

    class Entry(
        val elapsedMs: Long,
        val layer: Layer,
        val dir: Dir,
        val name: String,
        val result: String,
    ) {
        /**
         * Neither field is a constructor parameter, so both are always zero, yet both take part in
         * equals, hashCode and toString.
         */
        val size: Int = 0
        val durationMs: Long = 0

        override fun equals(other: Any?): Boolean =
            other is Entry &&
                elapsedMs == other.elapsedMs &&
                layer == other.layer &&
                dir == other.dir &&
                name == other.name &&
                result == other.result &&
                size == other.size &&
                durationMs == other.durationMs

        override fun hashCode(): Int {
            var h = elapsedMs.hashCode()
            h = h * 31 + layer.hashCode()
            h = h * 31 + dir.hashCode()
            h = h * 31 + name.hashCode()
            h = h * 31 + result.hashCode()
            h = h * 31 + size.hashCode()
            h = h * 31 + durationMs.hashCode()
            return h
        }

        override fun toString(): String =
            "Entry(elapsedMs=$elapsedMs, layer=$layer, dir=$dir, name=$name, result=$result, size=$size, durationMs=$durationMs)"

        /**
         * For example, elapsedMs 120, USB, TX, name "0x5703" and result "ok" give "+120ms usb tx
         * 0x5703 ok". An empty result adds no trailing space.
         */
        fun line(): String = buildString {
            append('+'); append(elapsedMs); append("ms ")
            append(layer.name.lowercase()); append(' ')
            append(dir.name.lowercase()); append(' ')
            append(name)
            if (result.isNotEmpty()) { append(' '); append(result) }
        }
    }

    // Bounded history: the oldest entry is dropped once 800 are held.
    private val entries = ArrayDeque<Entry>(800)

    /**
     * Zero means no origin is set, and record treats it that way.
     */
    @Volatile private var attemptStartElapsed: Long = 0

    /**
     * Copy-on-write lets record iterate over the listeners while others are being added, without a
     * concurrent-modification failure.
     */
    private val listeners = CopyOnWriteArrayList<(Entry) -> Unit>()

    @Synchronized
    fun beginAttempt() {
        attemptStartElapsed = clock()
        entries.clear()
        // The note is recorded after the clear, so it is the first entry of the new attempt, with
        // an elapsed time near zero.
        note(Layer.SYSTEM, "attempt-begin", "ok")
    }

    @Synchronized
    fun record(layer: Layer, dir: Dir, name: String, result: String): Entry {
        val now = clock()
        // Timestamps are relative to the current attempt; the first record starts one if none is running.
        if (attemptStartElapsed == 0L) attemptStartElapsed = now
        val rel = now - attemptStartElapsed
        val e = Entry(
            elapsedMs = if (rel >= 0L) rel else 0L,
            layer = layer,
            dir = dir,
            name = name,
            result = result,
        )
        if (entries.size >= 800) entries.removeFirst()
        entries.addLast(e)
        for (listener in listeners) {
            // A failing listener is ignored, so the remaining listeners still run and the entry is
            // still returned.
            try { listener(e) } catch (ignored: Throwable) { }
        }
        return e
    }

    fun note(layer: Layer, name: String, result: String) = record(layer, Dir.NOTE, name, result)

    fun tx(layer: Layer, result: String) = record(layer, Dir.TX, "0x5703", result)

    fun rx(layer: Layer) = record(layer, Dir.RX, "0x5702", "ok")

    enum class Layer { USB, MFI, BT, IAP2, WIFI, BONJOUR, AIRPLAY, VIDEO, AUDIO, CONTROL, LOCATION, VPN, SYSTEM, OTHER }

    private val UDP_SCREENINFO_FAMILY: Set<Layer> = setOf(Layer.BT, Layer.IAP2, Layer.WIFI, Layer.AIRPLAY, Layer.VIDEO)

    private val TCP_SETUP_STREAM_FAMILY: Set<Layer> = setOf(Layer.USB, Layer.MFI, Layer.AIRPLAY, Layer.VIDEO)

    /**
     * The time source read by beginAttempt and record gives milliseconds since boot.
     */
    @Volatile private var clock: () -> Long = { SystemClock.elapsedRealtime() }
}
