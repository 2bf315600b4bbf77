package com.evvelin.xcertplay.compat

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Capability check: can this app open an insecure RFCOMM listen socket on
 * this head unit?
 *
 * The listen call runs on a daemon thread and is given a 3s timeout; a call
 * that does not return in time counts as hung.
 */
object CarRfcommCheck {

    @JvmField
    val CHECK_UUID: UUID = UUID.fromString("3c9e8f2a-5b71-4d0e-9a52-1f0f7a0e2711")

    /** How long to wait for the listen call before treating it as hung. */
    private const val LISTEN_TIMEOUT_MS: Long = 3_000L

    enum class Verdict { USABLE, UNUSABLE, UNKNOWN }

    @Volatile private var cached: Verdict? = null
    @Volatile private var cachedAt: Long = 0L

    /**
     * @return (verdict, reason). Verdicts other than UNKNOWN are cached in
     * memory and persisted to the `car_rfcomm` preferences; a cached
     * UNUSABLE verdict is reused for one minute.
     */
    fun check(context: Context, adapter: BluetoothAdapter?): Pair<Verdict, String> {
        val now = SystemClock.elapsedRealtime()
        // Checked before the cache, so an adapter that is off, or whose isEnabled throws, never
        // gets a cached verdict.
        if (adapter == null || !runCatching { adapter.isEnabled }.getOrDefault(false)) {
            return Verdict.UNKNOWN to "adapter off"
        }
        // USABLE stays cached for the process lifetime; only UNUSABLE expires after 60 s.
        if (cached == Verdict.USABLE) return Verdict.USABLE to "cached"
        if (cached == Verdict.UNUSABLE && now - cachedAt < 60_000L) return Verdict.UNUSABLE to "cached"

        val listenBox = AtomicReference<Any?>(null)
        val latch = CountDownLatch(1)
        // Daemon, so a listen call that never returns does not block process exit.
        val t = Thread({
            val box: Any = try {
                adapter.listenUsingInsecureRfcommWithServiceRecord("__CarRfcommCheck__", CHECK_UUID)
            } catch (t: Throwable) {
                t
            }
            // The slot is never reset to null, so this stops once it is non-null; if the timeout
            // claimed it first, this result is closed and dropped.
            while (!listenBox.compareAndSet(null, box) && listenBox.get() == null) { /* spin */ }
            if (listenBox.get() !== box && box is Closeable) runCatching { box.close() }
            latch.countDown()
        }, "car-rfcomm-check").apply { isDaemon = true }
        t.start()

        val completed = try {
            latch.await(LISTEN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag; an interrupted wait is reported and cached as a hung
            // UNUSABLE.
            Thread.currentThread().interrupt()
            false
        }

        val (verdict, reason) = if (!completed) {
            // Hung: claim the slot so a late result from the listen thread
            // is not picked up.
            while (!listenBox.compareAndSet(null, TIMED_OUT) && listenBox.get() == null) { }
            // A socket that won the slot after the wait timed out is closed here.
            (listenBox.get() as? Closeable)?.let { runCatching { it.close() } }
            Verdict.UNUSABLE to "listen hung for ${LISTEN_TIMEOUT_MS}ms"
        } else {
            // The latch counts down only after the slot is filled, so it holds the socket or
            // exception. SecurityException must match before Throwable, giving an uncached
            // UNKNOWN.
            when (val v = listenBox.get()) {
                is Closeable -> { runCatching { v.close() }; Verdict.USABLE to "listen ok" }
                is SecurityException -> Verdict.UNKNOWN to "listen not permitted (${v.javaClass.simpleName})"
                is Throwable -> Verdict.UNUSABLE to "listen failed: ${v.javaClass.simpleName}: ${v.message.orEmpty().take(80)}"
                else -> Verdict.UNKNOWN to "no result"
            }
        }

        val hung = reason.contains("hung")
        if (verdict != Verdict.UNKNOWN) {
            cached = verdict
            cachedAt = now
            // Persisted best-effort; a prefs failure is ignored.
            try {
                context.applicationContext
                    .getSharedPreferences("car_rfcomm", Context.MODE_PRIVATE)
                    .edit()
                    .putString("fingerprint", Build.FINGERPRINT.orEmpty())
                    .putBoolean("unusable", verdict == Verdict.UNUSABLE)
                    .putBoolean("hung", verdict == Verdict.UNUSABLE && hung)
                    .apply()
            } catch (_: Throwable) {
            }
        }
        return verdict to reason
    }

    private val TIMED_OUT: Any = Any()
}
