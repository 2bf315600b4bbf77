package com.evvelin.xcertplay

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The projection screen. This build holds the members that the home side, the dialogs and
 * [HostLaunch] use: the live/gone bookkeeping, the stop asked for by the person and the hold in
 * front while a dialog shows. The connection itself (controller, AirPlay session, media sink)
 * comes with the projection engine; until then this screen starts no connection.
 */
class CarPlayHostActivity : ComponentActivity() {
    /** Set once the host starts to go away; [HostLaunch.connecting] reads it from Java. */
    @JvmField val shuttingDown = AtomicBoolean(false)

    /** Whether the host is resumed (in front of the home screen). */
    @JvmField var inFront = false

    /** True while the host was brought forward for a dialog, until [holdUntil] (elapsed ms). */
    @JvmField var holdingFrontForDialog = false
    @JvmField var holdUntil = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HostLaunch.live = WeakReference(this)
    }

    override fun onResume() {
        super.onResume()
        inFront = true
    }

    override fun onPause() {
        super.onPause()
        inFront = false
    }

    override fun onDestroy() {
        shuttingDown.set(true)
        super.onDestroy()
        if (HostLaunch.live?.get() === this) HostLaunch.live = null
        // Starts queued behind this screen (a new connect replacing it) run once it is gone.
        val waiting = synchronized(HostLaunch.afterGone) {
            HostLaunch.afterGone.toList().also { HostLaunch.afterGone.clear() }
        }
        @Suppress("UNCHECKED_CAST")
        waiting.forEach { (it as () -> Unit)() }
    }

    /**
     * The person stopped the connection (from the home screen, or a new start replaces this
     * one): the host shuts down and finishes; [HostLaunch.afterGone] runs when it is destroyed.
     */
    fun stopForPerson(reason: String) {
        if (!shuttingDown.compareAndSet(false, true)) return
        Log.i("xcertplay-boot", "CarPlay screen stopped by the person: $reason")
        holdingFrontForDialog = false
        holdUntil = 0L
        finish()
    }

    /** Brings the host in front so a dialog ([reason]) shows over the projection, and holds it. */
    fun bringForwardForDialog(reason: String) {
        if (isFinishing || shuttingDown.get()) return
        holdingFrontForDialog = true
        holdUntil = SystemClock.elapsedRealtime() + DIALOG_HOLD_MS
        if (inFront) return
        Log.i("xcertplay-boot", "CarPlay brought forward for a dialog: $reason")
        runCatching {
            startActivity(Intent(this, CarPlayHostActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** A dialog ([reason]) was dismissed: the hold in front that it asked for ends. */
    fun dismissalReconcile(reason: String) {
        if (!holdingFrontForDialog) return
        Log.i("xcertplay-boot", "dialog dismissed ($reason): CarPlay no longer held in front")
        holdingFrontForDialog = false
        holdUntil = 0L
    }

    companion object {
        /** How long a dialog may hold the host in front (elapsed ms). */
        const val DIALOG_HOLD_MS = 60_000L

        /** Whether the video stream can be drawn through a hardware canvas (API 23+). */
        @JvmStatic
        val streamCanvas: CanvasSupport by lazy {
            val supported = Build.VERSION.SDK_INT >= 23
            CanvasSupport(
                if (supported) "Surface.lockHardwareCanvas" else "needs API 23",
                "API ${Build.VERSION.SDK_INT}",
                supported,
            )
        }
    }
}

// Whether the stream canvas is supported, with the reason and details behind it.
class CanvasSupport {
    val supported: Boolean
    val reason: String
    val details: String

    /**
     * The constructor order is reason, details, supported, which differs from the property and
     * toString order.
     */
    constructor(reason: String, details: String, supported: Boolean) {
        this.supported = supported
        this.reason = reason
        this.details = details
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CanvasSupport) return false
        if (supported != other.supported) return false
        if (reason != other.reason) return false
        if (details != other.details) return false
        return true
    }

    public override fun hashCode(): Int {
        // Combines the same three fields that equals compares, so equal instances hash alike.
        var target = supported.hashCode()
        target = 31 * target + reason.hashCode()
        return 31 * target + details.hashCode()
    }

    public override fun toString(): String {
        return "CanvasSupport(supported=$supported, reason=$reason, details=$details)"
    }
}

// Width and height of a display in pixels.
class DisplaySize {
    val width: Int
    val height: Int

    constructor(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DisplaySize) return false
        if (width != other.width) return false
        return height == other.height
    }

    public override fun hashCode(): Int {
        // Example: 1920x1080 gives 1920*31+1080 = 60600, while 1080x1920 gives 35400, so
        // orientation matters.
        return width * 31 + height
    }

    public override fun toString(): String {
        return "DisplaySize(width=$width, height=$height)"
    }
}

// Hotspot state as reported, with optional SSID, band, channel and backend.
class HotspotStatus {
    val state: String
    val ssid: String?
    val band: String?
    val channel: Int?
    val backend: String?

    constructor(state: String, ssid: String?, band: String?, channel: Int?, backend: String?) {
        this.state = state
        this.ssid = ssid
        this.band = band
        this.channel = channel
        this.backend = backend
    }

    /**
     * Any argument left out keeps its current value, so copy(state = s) changes only state.
     */
    public fun copy(
        state: String = this.state,
        ssid: String? = this.ssid,
        band: String? = this.band,
        channel: Int? = this.channel,
        backend: String? = this.backend,
    ): HotspotStatus {
        return HotspotStatus(state, ssid, band, channel, backend)
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HotspotStatus) return false
        if (state != other.state) return false
        if (ssid != other.ssid) return false
        if (band != other.band) return false
        if (channel != other.channel) return false
        if (backend != other.backend) return false
        return true
    }

    public override fun hashCode(): Int {
        var target = state.hashCode()
        // A null optional field contributes 0, so instances that are equal with nulls still hash
        // the same.
        target = 31 * target + (ssid?.hashCode() ?: 0)
        target = 31 * target + (band?.hashCode() ?: 0)
        target = 31 * target + (channel?.hashCode() ?: 0)
        return 31 * target + (backend?.hashCode() ?: 0)
    }

    public override fun toString(): String {
        return "HotspotStatus(state=$state, ssid=$ssid, band=$band, channel=$channel, backend=$backend)"
    }
}
