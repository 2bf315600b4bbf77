package com.evvelin.xcertplay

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
