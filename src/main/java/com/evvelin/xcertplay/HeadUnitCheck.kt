package com.evvelin.xcertplay

import com.carup.car.R
import com.evvelin.xcertplay.HeadUnitCapabilities.Status
import com.evvelin.xcertplay.compat.BluetoothStack

class HeadUnitCheck {
    enum class WifiMode(val label: Int) {
        WIFI_DIRECT(R.string.chk_mode_p2p),
        HOTSPOT(R.string.chk_mode_hotspot),
        AUTOMATIC(R.string.chk_mode_auto),
        EXTERNAL(R.string.chk_mode_external)
    }

    class Text(val id: Int, vararg val args: Any) {
        /**
         * toList prints the args' contents, since a bare array prints only its identity.
         */
        override fun toString(): String = "Text($id, ${args.toList()})"
    }

    /** Which H.264 decoder the head unit has. */
    enum class Decoder { NONE, SOFTWARE, HARDWARE }

    /** The USB Bluetooth dongle: absent, present and allowed, or present without USB permission. */
    enum class Dongle { NONE, ALLOWED, NOT_ALLOWED }

    /**
     * TCP port 7000 (AirPlay): [inUse] null when undecidable; the holder's [uid] and app label
     * ([holder]) when another app listens on it, and a free port the app could use instead.
     */
    data class Port(val inUse: Boolean?, val uid: Int?, val holder: String?, val suggested: Int?)

    /** The connection in progress while the check runs. */
    data class Live(
        val wireless: Boolean,
        val phase: ConnectionProgress.Phase,
        val step: Int,
        val stuck: String?,
        val marks: List<ConnectionSteps.Mark>,
    )

    /** Another CarPlay receiver app installed on the head unit; [running] null when unknown. */
    data class OtherApp(val label: String, val pkg: String, val running: Boolean?)

    /** Everything the check reads, in the order [HeadUnitCheckProbe.read] passes it. */
    class Inputs(
        val usbHostFeature: Boolean,
        val usbDeviceVisible: Boolean,
        /** Configurations of the plugged iPhone; null when no iPhone is on the bus. */
        val usbConfigCount: Int?,
        val usbPermission: Boolean,
        val usbBtPortFound: Boolean,
        val vpnGranted: Boolean?,
        val vpnFix: HeadUnitFixes.Fix?,
        val avc: Decoder,
        val hevcHardware: Boolean,
        val fps60Unsustainable: Boolean,
        val hevcUnsustainable: Boolean,
        val liveFps: Int,
        val bluetooth: BluetoothStack?,
        val bluetoothFix: HeadUnitFixes.Fix?,
        val dongle: Dongle,
        val dongleProductName: String?,
        val dongleCoreVersion: String?,
        val bleSupported: Boolean,
        /** Paired iPhones (car Bluetooth) or stored link keys (dongle); null when unknown. */
        val pairedIphones: Int?,
        val rfcomm: Boolean?,
        val wifiModes: List<WifiMode>,
        val wifiMode: WifiMode?,
        val wifi5Ghz: Boolean?,
        val notificationsGranted: Boolean?,
        val port: Port,
        val otherApps: List<OtherApp>,
        val microphone: Boolean,
        val micPermission: Boolean,
        val carAudioConnected: Boolean?,
        val carBluetoothRoute: Boolean,
        val backLongSeen: Boolean,
        val touchPoints: Int,
        val claimedSdk: Int,
        val claimedRelease: String,
        val probedSdk: Int,
        val runtimeMissingAt: Int?,
        val buildPropSdk: Int?,
        val buildPropRelease: String?,
        val runtimeMissing: Boolean,
        val propMismatch: Boolean,
        val sdk: Int,
        val live: Live?,
    )

    /** One line of the check: what was found, how good it is, and the fix the app can offer. */
    class Finding(val status: Status, val title: Text, val detail: Text, val fix: HeadUnitFixes.Fix? = null)

    companion object {
        /**
         * Other CarPlay receiver apps (package to label) that can hold the port or the iPhone. The
         * code names none, so the list is empty until one is known.
         */
        @JvmField val OTHER_CARPLAY_APPS: List<Pair<String, String>> = emptyList()

        /** The worst status wins: BAD over WARN over GOOD; INFO never decides. */
        @JvmStatic
        fun verdict(findings: List<Finding>): Status = when {
            findings.any { it.status == Status.BAD } -> Status.BAD
            findings.any { it.status == Status.WARN } -> Status.WARN
            else -> Status.GOOD
        }

        /** The check's findings for [i], in the order the screen lists them. */
        @JvmStatic
        fun findings(i: Inputs): List<Finding> = buildList {
            // USB: a wired connection needs the host mode; an iPhone on the bus also needs the permission.
            add(when {
                !i.usbHostFeature && !i.usbDeviceVisible ->
                    Finding(Status.BAD, Text(R.string.chk_usb), Text(R.string.chk_usb_none))
                i.usbConfigCount == null ->
                    Finding(Status.GOOD, Text(R.string.chk_usb), Text(R.string.chk_usb_host))
                !i.usbPermission ->
                    Finding(Status.WARN, Text(R.string.chk_usb), Text(R.string.chk_usb_no_permission))
                else -> Finding(Status.GOOD, Text(R.string.chk_usb), Text(R.string.chk_usb_iphone, i.usbConfigCount))
            })
            // Wired CarPlay runs its network through the app's VPN.
            add(when (i.vpnGranted) {
                true -> Finding(Status.GOOD, Text(R.string.chk_vpn), Text(R.string.chk_vpn_granted))
                false -> Finding(Status.WARN, Text(R.string.chk_vpn), Text(R.string.chk_vpn_missing), i.vpnFix)
                null -> Finding(Status.INFO, Text(R.string.chk_vpn), Text(R.string.chk_vpn_unknown), i.vpnFix)
            })
            add(when {
                i.avc == Decoder.NONE -> Finding(Status.BAD, Text(R.string.chk_video), Text(R.string.chk_video_none))
                i.avc == Decoder.SOFTWARE -> Finding(Status.WARN, Text(R.string.chk_video), Text(R.string.chk_video_software))
                i.fps60Unsustainable || i.hevcUnsustainable ->
                    Finding(Status.WARN, Text(R.string.chk_video), Text(R.string.chk_video_slow))
                i.hevcHardware -> Finding(Status.GOOD, Text(R.string.chk_video), Text(R.string.chk_video_hevc))
                else -> Finding(Status.GOOD, Text(R.string.chk_video), Text(R.string.chk_video_hardware))
            })
            if (i.liveFps > 0) add(Finding(Status.INFO, Text(R.string.chk_fps), Text(R.string.chk_fps_value, i.liveFps)))
            // Bluetooth: the car's own stack, else the USB dongle.
            add(when {
                i.bluetooth == BluetoothStack.ENABLED && i.rfcomm == false ->
                    Finding(Status.WARN, Text(R.string.chk_bluetooth), Text(R.string.chk_bt_rfcomm))
                i.bluetooth == BluetoothStack.ENABLED ->
                    Finding(Status.GOOD, Text(R.string.chk_bluetooth), Text(R.string.chk_bt_on, i.pairedIphones ?: 0))
                i.bluetooth == BluetoothStack.OFF ->
                    Finding(Status.WARN, Text(R.string.chk_bluetooth), Text(R.string.chk_bt_off), i.bluetoothFix)
                i.dongle == Dongle.ALLOWED ->
                    Finding(Status.GOOD, Text(R.string.chk_bluetooth), Text(R.string.chk_bt_dongle, i.dongleProductName ?: "USB", i.dongleCoreVersion ?: "?"))
                i.dongle == Dongle.NOT_ALLOWED ->
                    Finding(Status.WARN, Text(R.string.chk_bluetooth), Text(R.string.chk_bt_dongle_permission))
                else -> Finding(Status.BAD, Text(R.string.chk_bluetooth), Text(R.string.chk_bt_none))
            })
            // Wi-Fi: the modes the unit can offer for wireless CarPlay.
            add(when {
                i.wifiModes.isEmpty() -> Finding(Status.BAD, Text(R.string.chk_wifi), Text(R.string.chk_wifi_none))
                i.wifi5Ghz == false -> Finding(Status.WARN, Text(R.string.chk_wifi), Text(R.string.chk_wifi_24))
                else -> Finding(Status.GOOD, Text(R.string.chk_wifi), Text(R.string.chk_wifi_modes, i.wifiModes.size))
            })
            // Port 7000: free, ours, or held by another app (then a free port is suggested).
            add(when {
                i.port.inUse == null -> Finding(Status.INFO, Text(R.string.chk_port), Text(R.string.chk_port_unknown))
                i.port.inUse == false -> Finding(Status.GOOD, Text(R.string.chk_port), Text(R.string.chk_port_free))
                i.port.holder == null && i.port.suggested == null && i.port.uid != null ->
                    Finding(Status.GOOD, Text(R.string.chk_port), Text(R.string.chk_port_ours))
                else -> Finding(Status.BAD, Text(R.string.chk_port),
                    Text(R.string.chk_port_taken, i.port.holder ?: i.port.uid?.toString() ?: "?", i.port.suggested?.toString() ?: "-"))
            })
            for (app in i.otherApps) {
                add(if (app.running == true) Finding(Status.WARN, Text(R.string.chk_other_app), Text(R.string.chk_other_app_running, app.label))
                else Finding(Status.INFO, Text(R.string.chk_other_app), Text(R.string.chk_other_app_installed, app.label)))
            }
            add(when {
                !i.microphone -> Finding(Status.WARN, Text(R.string.chk_microphone), Text(R.string.chk_mic_none))
                !i.micPermission -> Finding(Status.WARN, Text(R.string.chk_microphone), Text(R.string.chk_mic_permission))
                else -> Finding(Status.GOOD, Text(R.string.chk_microphone), Text(R.string.chk_mic_ok))
            })
            if (i.carAudioConnected == true) add(Finding(Status.INFO, Text(R.string.chk_car_audio), Text(R.string.chk_car_audio_connected)))
            add(when (i.touchPoints) {
                0 -> Finding(Status.BAD, Text(R.string.chk_touch), Text(R.string.chk_touch_none))
                1 -> Finding(Status.WARN, Text(R.string.chk_touch), Text(R.string.chk_touch_single))
                else -> Finding(Status.GOOD, Text(R.string.chk_touch), Text(R.string.chk_touch_multi, i.touchPoints))
            })
            // Android: the claimed version, and whether the runtime or build.prop disagree with it.
            add(if (i.runtimeMissing || i.propMismatch)
                Finding(Status.WARN, Text(R.string.chk_android), Text(R.string.chk_android_mismatch, i.claimedRelease, i.claimedSdk, i.probedSdk))
            else Finding(Status.INFO, Text(R.string.chk_android), Text(R.string.chk_android_version, i.claimedRelease, i.sdk)))
            i.live?.let {
                add(Finding(Status.INFO, Text(R.string.chk_live),
                    Text(R.string.chk_live_step, it.step, it.marks.size, it.stuck ?: it.phase.name)))
            }
        }
    }
}
