package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.usbbt.UsbBtReconnectStatus

/**
 * Base type for the stages of the CarPlay connection flow. Stages without data are objects
 * (equal by type, printed by name); the others are data classes.
 */
sealed class CarPlayStatus {
    /**
     * A stage with no data. Use the shared INSTANCE instead of building new objects.
     */
    data object AttachingNetwork : CarPlayStatus()

    /**
     * This stage carries no data, so one shared INSTANCE is enough.
     */
    data object ConnectingBluetooth : CarPlayStatus()

    /**
     * A stage with no fields. Compare it with INSTANCE or by type.
     */
    data object ConnectingControl : CarPlayStatus()

    /**
     * A stage with no data. Callers share INSTANCE.
     */
    data object ControlEnded : CarPlayStatus()

    /**
     * A stage with no fields. INSTANCE is the value to use.
     */
    data object DiscoveringIphone : CarPlayStatus()

    /**
     * A stage with no data, held in the shared INSTANCE.
     */
    data object DiscoveringMfi : CarPlayStatus()

    /**
     * A failure stage that carries a message and a flag for whether a Wi-Fi reset is required.
     */
    data class Failed(
        @JvmField val message: String,
        @JvmField val wifiResetRequired: Boolean,
    ) : CarPlayStatus() {
        /**
         * The one-argument form always leaves wifiResetRequired false.
         */
        constructor(message: String) : this(message, false)
    }

    /**
     * Reports the hotspot that is up: SSID, band, channel, BSSID, address and backend name.
     */
    data class HotspotReady(
        @JvmField val ssid: String,
        @JvmField val band: String,
        @JvmField val channel: Int,
        @JvmField val bssid: String?,
        @JvmField val address: String,
        @JvmField val backend: String,
    ) : CarPlayStatus()

    /**
     * A stage with no data. Use INSTANCE.
     */
    data object MfiReady : CarPlayStatus()

    /**
     * A stage with no fields, represented by the shared INSTANCE.
     */
    data object OpeningDataPaths : CarPlayStatus()

    /**
     * A stage with no data. INSTANCE is the shared value.
     */
    data object Pairing : CarPlayStatus()

    /**
     * A stage with no fields. Callers should use INSTANCE.
     */
    data object RequestingIphonePermission : CarPlayStatus()

    /**
     * A stage with no data, held in the single shared INSTANCE.
     */
    data object RequestingMfiPermission : CarPlayStatus()

    /**
     * A stage with no fields. Use INSTANCE.
     */
    data object RunningControl : CarPlayStatus()

    /**
     * A stage with no data, represented by INSTANCE.
     */
    data object RunningWireless : CarPlayStatus()

    /**
     * A stage with no fields. Share INSTANCE instead of constructing new objects.
     */
    data object SelectingConfiguration : CarPlayStatus()

    /**
     * A stage with no data. INSTANCE is the shared value.
     */
    data object StartingHotspot : CarPlayStatus()

    /**
     * A stage for moving the Bluetooth route from one WirelessBtRoute to another, with a code and
     * evidence text for the switch.
     */
    data class SwitchingBluetoothRoute(
        @JvmField val from: WirelessBtRoute,
        @JvmField val to: WirelessBtRoute,
        @JvmField val code: String,
        @JvmField val evidence: String,
    ) : CarPlayStatus()

    /**
     * A stage for switching hotspot mode. from may be null, to is required, and afterSeconds and
     * evidence go with the switch.
     */
    data class SwitchingWifiLink(
        @JvmField val from: WirelessHotspotMode?,
        @JvmField val to: WirelessHotspotMode,
        @JvmField val afterSeconds: Long,
        @JvmField val evidence: String,
    ) : CarPlayStatus()

    /**
     * A stage with no data. Use the shared INSTANCE.
     */
    data object WaitingForIphone : CarPlayStatus()

    /**
     * Wraps a UsbBtReconnectStatus. Equality and hash are delegated entirely to it.
     */
    data class WaitingForIphoneReconnect(
        @JvmField val reconnect: UsbBtReconnectStatus,
    ) : CarPlayStatus()

    /**
     * A stage with no fields, held in the shared INSTANCE.
     */
    data object WaitingForIphoneTrust : CarPlayStatus()

    /**
     * A stage with no data. Callers should use INSTANCE.
     */
    data object WaitingForIphoneUnlock : CarPlayStatus()

    /**
     * joinedHotspot has three values: null, true and false are distinct states in both equals and
     * hashCode.
     */
    data class WaitingForIphoneWifi(
        @JvmField val joinedHotspot: Boolean?,
        @JvmField val noTcp: Boolean,
    ) : CarPlayStatus()

    /**
     * A stage with no data. Use INSTANCE.
     */
    data object WaitingForMfi : CarPlayStatus()

    /**
     * A stage with no fields. Share INSTANCE instead of building new objects.
     */
    data object WaitingForPairedIphone : CarPlayStatus()

    /**
     * A stage with no data, represented by the shared INSTANCE.
     */
    data object WaitingForReenumeration : CarPlayStatus()

    /**
     * A stage with no fields. Callers use INSTANCE.
     */
    data object WirelessActive : CarPlayStatus()
}
