/*
 * Collects the inputs of the head-unit connection check from Android services, /proc files,
 * feature flags and shared preferences, and packs them into HeadUnitCheck.Inputs. read drives the
 * whole check and calls port, which test-binds the AirPlay port and, if the port is busy, finds
 * its holder in the kernel socket tables and a free alternative. Almost every probe runs inside
 * runCatching, so an API that throws yields false, null or a default instead of aborting the
 * check. The object keeps no mutable state of its own. It reads shared state such as
 * UsbBtSession.lastStatus and ConnectionProgress.state at the moment read runs.
 */
package com.evvelin.xcertplay

import android.app.ActivityManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import com.evvelin.xcertplay.network.CarPlayBonjour
import com.evvelin.xcertplay.network.SystemHotspotProbe
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.compat.AndroidRuntimeLevel
import com.evvelin.xcertplay.compat.BluetoothStack
import com.evvelin.xcertplay.compat.BluetoothStackSupport
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.media.AudioCapabilities
import com.evvelin.xcertplay.media.SoftwareH264Decoder
import com.evvelin.xcertplay.orchestration.WirelessBtRoute
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessRouteMemory
import com.evvelin.xcertplay.transport.UsbBluetoothHci
import com.evvelin.xcertplay.transport.UsbConfigCompat
import com.evvelin.xcertplay.usbbt.PreferencesLinkKeyStore
import com.evvelin.xcertplay.usbbt.UsbBtSession
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.UUID

/**
 * Android-API probes for the connection check: port binding, the /proc socket table,
 * Wi-Fi modes, permissions, feature flags and other CarPlay apps on the device.
 */
object HeadUnitCheckProbe {

    /**
     * Car-audio profiles tested adapter-wide in read. An id the adapter rejects counts as not
     * connected, because each lookup is wrapped in runCatching.
     */
    private val CAR_BT_AUDIO_PROFILES = listOf(
        BluetoothProfile.A2DP,
        BluetoothProfile.HEADSET,
        11, // A2DP sink (hidden in the SDK)
        16, // headset client (hidden in the SDK)
    )

    /**
     * Returns all nulls when the port cannot be judged, false when it is free, and true when it is
     * busy. When busy and held by another uid, the result adds the holder's uid, its name and a
     * substitute port that can be bound.
     */
    fun port(context: Context): HeadUnitCheck.Port {
        val claimed = CarPlayBonjour.AIRPLAY_PORT
        return when (portFree(claimed)) {
            null -> HeadUnitCheck.Port(null, null, null, null)
            true -> HeadUnitCheck.Port(false, null, null, null)
            false -> {
                // Rows from the IPv4 and IPv6 tables are merged. A file that cannot be read adds
                // no rows, so holderUid can end up null.
                val listingLines = buildList {
                    for (path in listOf("/proc/net/tcp", "/proc/net/tcp6")) {
                        runCatching { File(path).readLines() }
                            .getOrDefault(emptyList())
                            .forEach { add(it) }
                    }
                }
                // First listening (state 0A) socket on the claimed port; column 7 is its uid.
                val portHex = "%04X".format(claimed)
                // Each row is split on whitespace and the sl header row is skipped. parts[1] is
                // address:port in hex, so for a port of 7000 portHex is 1B58, and a row with
                // 00000000:1B58 in parts[1] and 0A in parts[3] matches.
                val holderUid = listingLines
                    .map { it.trim().split(Regex("\\s+")) }
                    .firstOrNull { parts ->
                        parts.size >= 8 && parts[0] != "sl" &&
                            parts[1].substringAfterLast(':').equals(portHex, ignoreCase = true) &&
                            parts[3] == "0A"
                    }
                    ?.get(7)?.toIntOrNull()
                // When this app's own uid holds the socket, no holder name or alternative port is
                // looked up.
                if (holderUid != null && holderUid == android.os.Process.myUid()) {
                    return HeadUnitCheck.Port(true, holderUid, null, null)
                }
                // The holder is named by its app label, or as "mnld" for a system uid when
                // that daemon is running.
                val holderPackage = when {
                    holderUid == null -> null
                    // Uids of 10000 and above belong to apps, so the label of the first package
                    // sharing that uid names the holder. Any failed lookup gives null.
                    holderUid >= 10_000 -> runCatching {
                        val pkgs = context.packageManager.getPackagesForUid(holderUid)
                        pkgs?.firstOrNull()?.let { pkg ->
                            context.packageManager.getApplicationLabel(
                                context.packageManager.getApplicationInfo(pkg, 0),
                            ).toString()
                        }
                    }.getOrNull()
                    else -> if (runCatching {
                            // For lower uids, every all-digit /proc entry is a process. The first
                            // NUL-separated field of its cmdline is matched by suffix, and
                            // processes whose cmdline cannot be read are skipped.
                            java.io.File("/proc").listFiles()?.any { dir ->
                                dir.name.all { c -> c.isDigit() } && runCatching {
                                    java.io.File(dir, "cmdline").readText()
                                        .substringBefore('\u0000').endsWith("mnld")
                                }.getOrDefault(false)
                            }
                        }.getOrDefault(false) == true
                    ) "mnld" else null
                }
                // The first candidate is dropped and zeros are removed. The rest are test-bound in
                // order and the first one that binds is suggested, or null if none binds.
                val suggested = ObjectsCompat.candidates(claimed)
                    .drop(1)
                    .filter { it != 0 }
                    .firstOrNull { portFree(it) == true }
                // The first argument being true marks the port as in use by someone other than
                // this app.
                HeadUnitCheck.Port(true, holderUid, holderPackage, suggested)
            }
        }
    }

    /** true = bindable, false = already in use, null = undecidable on this device. */
    private fun portFree(port: Int): Boolean? {
        // reuseAddress is set before bind so that a socket lingering in TIME_WAIT does not read as
        // busy. use closes the socket right after the bind.
        val bind = runCatching {
            ServerSocket().use { socket ->
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(port))
            }
        }
        // The port counts as busy only when some message in the error's cause chain mentions
        // EADDRINUSE or "in use". Any other bind failure, such as a refused privileged port, gives
        // null.
        return bind.fold(
            onSuccess = { true },
            onFailure = { error ->
                generateSequence(error as Throwable?) { it.cause }.map { it.message.orEmpty() }
                    .any { it.contains("EADDRINUSE") || it.contains("in use", ignoreCase = true) }
                    .let { if (it) false else null }
            },
        )
    }

    /** PackageManager.hasSystemFeature, or false when this device's PM throws. */
    private fun readFeature(pm: PackageManager, feature: String): Boolean =
        runCatching { pm.hasSystemFeature(feature) }.getOrDefault(false)

    /**
     * Reads every input of the check. A probe that fails reports the capability as
     * absent or unknown.
     */
    fun read(context: Context): HeadUnitCheck.Inputs {
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        val pm = appContext.packageManager
        val usbManager = runCatching {
            appContext.getSystemService("usb") as? UsbManager
        }.getOrNull()
        // The first Apple (VID 0x05AC) device on the USB bus.
        val appleDevice = usbManager?.let { manager ->
            runCatching { manager.deviceList?.values?.firstOrNull { it.vendorId == 0x05AC } }
                .getOrNull()
        }
        // Null when no Apple device is attached; otherwise at least 1, even when the read throws
        // or returns no configurations.
        val usbConfigCount = appleDevice?.let { device ->
            runCatching {
                UsbConfigCompat.configurations(device, null).size
            }.getOrDefault(1).coerceAtLeast(1)
        }
        // usbManager cannot be null here, because appleDevice is only ever set through it, so the
        // !! is reached only with a manager.
        val usbPermissionOk = appleDevice != null && runCatching {
            usbManager!!.hasPermission(appleDevice)
        }.getOrDefault(false)
        // True only when find returns non-null for the Apple device; a throw counts as not found.
        val usbBtPortFound = appleDevice != null && runCatching {
            UsbBluetoothHci.find(appleDevice, usbManager!!) != null
        }.getOrDefault(false)
        // Left nullable, so a consent check that throws reads as unknown rather than denied.
        val vpnGranted = runCatching { VpnConsentState.granted(appContext) }.getOrNull()
        val avcDecoders = NoticeTitleGlyph.decoders(MediaFormat.MIMETYPE_VIDEO_AVC)
        // Below API 16 the decoder list is ignored. Above it, a single hardware AVC decoder gives
        // HARDWARE, and listed decoders with none in hardware give SOFTWARE.
        val avcDecodeLevel = when {
            // No MediaCodec below API 16: only the bundled software decoder can play.
            RealApi.SDK_INT < 16 ->
                if (runCatching { SoftwareH264Decoder.available }
                    .getOrDefault(false)) {
                    HeadUnitCheck.Decoder.SOFTWARE
                } else HeadUnitCheck.Decoder.NONE
            avcDecoders.any { it.isHardware } -> HeadUnitCheck.Decoder.HARDWARE
            avcDecoders.isNotEmpty() -> HeadUnitCheck.Decoder.SOFTWARE
            else -> HeadUnitCheck.Decoder.NONE
        }
        // HEVC counts only with a hardware decoder.
        val hevcDecoders = NoticeTitleGlyph.decoders(MediaFormat.MIMETYPE_VIDEO_HEVC)
        val decodeHardwareHevc = hevcDecoders.any { it.isHardware }
        val adapter = runCatching { bluetoothAdapterCompat(appContext) }.getOrNull()
        val bluetoothStack = runCatching { BluetoothStackSupport.classify(appContext, adapter) }.getOrNull()
        // Only ENABLED and OFF count as usable; every other classification, and null from a failed
        // classify, does not.
        val btUsable = bluetoothStack == BluetoothStack.ENABLED ||
            bluetoothStack == BluetoothStack.OFF
        // The USB Bluetooth dongle and whether the app may open it.
        val dongle = UsbBtSession.dongle(appContext)
        // Permission is asked only when a dongle exists, so NOT_ALLOWED always means a dongle is
        // present.
        val dongleState = when {
            dongle == null -> HeadUnitCheck.Dongle.NONE
            UsbBtSession.hasPermission(appContext, dongle) ->
                HeadUnitCheck.Dongle.ALLOWED
            else -> HeadUnitCheck.Dongle.NOT_ALLOWED
        }
        // The controller identity from the dongle's last HCI status, if any.
        val dongleStatus = UsbBtSession.lastStatus
        val dongleController = dongleStatus?.controller
        // Android's own USB product name for the dongle.
        val dongleProductName = dongle?.let {
            runCatching {
                // productName exists from API 21; older devices report null.
                if (RealApi.SDK_INT >= 21) it.productName else null
            }.getOrNull()
        }
        // Bonded iPhones, RFCOMM and car audio profiles need Bluetooth switched on.
        val btEnabled = btUsable && runCatching { adapter?.isEnabled }.getOrNull() == true
        // Bonds are read only while Bluetooth is on; otherwise paired is null.
        val paired = if (btEnabled) runCatching { adapter?.bondedDevices?.toList() }.getOrNull()
        else null
        // With a usable phone stack, the value is the number of bonded iPhones, or null while
        // Bluetooth is off. Without one, an attached dongle reports its stored link keys instead.
        // For example, two bonded iPhones and one headset give 2.
        val dongleLinkKeys = when {
            btUsable -> paired?.count { IphonePairing.kind(it) == IphonePairing.Kind.IPHONE }
            // Dongle route: count the link keys stored for the dongle.
            dongleState != HeadUnitCheck.Dongle.NONE -> runCatching {
                PreferencesLinkKeyStore(appContext, 0).count()
            }.getOrNull()
            else -> null
        }
        // A real RFCOMM listener, opened and closed again.
        val rfcomm = if (!btEnabled) null else runCatching {
            // adapter is non-null here because btEnabled needs adapter?.isEnabled to be true.
            // rfcomm is true only if the listener opens and closes without throwing.
            val socket = adapter!!.listenUsingInsecureRfcommWithServiceRecord(
                "RenbeDor check",
                UUID.fromString("6c6a2f3e-1b0f-4f7e-9c42-6b1f3d2a8e11"),
            )
            socket.close()
        }.isSuccess
        // A bonded iPhone while any car audio profile is connected.
        val carWired = if (!btEnabled || paired == null) null else paired.any {
            IphonePairing.kind(it) == IphonePairing.Kind.IPHONE
        } && CAR_BT_AUDIO_PROFILES.any {
            runCatching { adapter!!.getProfileConnectionState(it) == BluetoothProfile.STATE_CONNECTED }
                .getOrDefault(false)
        }
        val wifiManager = runCatching {
            appContext.getSystemService("wifi") as? WifiManager
        }.getOrNull()
        // Reflective below API 21, where is5GHzBandSupported does not exist.
        val wifi5Ghz = runCatching {
            // Null, kept apart from false, when there is no WifiManager or either call throws.
            if (RealApi.SDK_INT >= 21)
                wifiManager?.is5GHzBandSupported
            else
                WifiManager::class.java
                    .getMethod("isDualBandSupported")
                    .invoke(wifiManager) as? Boolean
        }.getOrNull()
        val wifiSupported = readFeature(pm, PackageManager.FEATURE_WIFI)
        // A radio-less head unit offers no Wi-Fi mode at all.
        val noWifi = NoticeTitleGlyph.noWifi(appContext)
        // A non-empty tetherable Wi-Fi regex list means a hotspot is possible. An empty list gives
        // false. Only when the reflective call throws does the getWifiApState fallback decide.
        val hotspotOn = if (noWifi) false else runCatching {
            val methods = ConnectivityManager::class.java
            val services = appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            val regexs = methods.getMethod("getTetherableWifiRegexs")
                .invoke(services) as Array<*>
            regexs.isNotEmpty()
        }.getOrNull() ?: run {
            // Fallback: a ROM that still answers getWifiApState can run a hotspot.
            val manager = systemService(appContext.applicationContext, WifiManager::class.java)
            val apState = if (manager == null) null else runCatching {
                WifiManager::class.java.getMethod("getWifiApState").invoke(manager) as Int
            }.getOrNull()
            apState != null
        }

        // The Wi-Fi modes this device can offer.
        val wifiModes = mutableListOf<HeadUnitCheck.WifiMode>().apply {
            if (!noWifi &&
                readFeature(pm, PackageManager.FEATURE_WIFI_DIRECT)
            ) add(HeadUnitCheck.WifiMode.WIFI_DIRECT)
            if (hotspotOn) add(HeadUnitCheck.WifiMode.HOTSPOT)
            // AUTOMATIC is added on API 26–28 when the device has Wi-Fi, or on API 25 and below
            // when a hotspot is possible. This step adds nothing on API 29 and above.
            if (!noWifi &&
                RealApi.SDK_INT in 26..28 &&
                wifiSupported
            ) add(HeadUnitCheck.WifiMode.AUTOMATIC)
            else if (hotspotOn && RealApi.SDK_INT <= 25) add(HeadUnitCheck.WifiMode.AUTOMATIC)
        }
        // Defaults to true when the key is unset or the preferences cannot be read.
        val modeAutoSelect = runCatching {
            appContext.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                .getBoolean("wireless_hotspot_auto_select", true)
        }.getOrDefault(true)
        // With auto-select on, AUTOMATIC is chosen whenever any mode is offered, and it is
        // inserted at the front if missing. For example, on API 30 with only WIFI_DIRECT the list
        // becomes AUTOMATIC, WIFI_DIRECT. With no modes, the choice is null.
        val userChosenMode = when {
            modeAutoSelect -> HeadUnitCheck.WifiMode.AUTOMATIC.takeIf {
                wifiModes.contains(HeadUnitCheck.WifiMode.AUTOMATIC) || wifiModes.isNotEmpty()
            }?.also {
                if (!wifiModes.contains(HeadUnitCheck.WifiMode.AUTOMATIC) && wifiModes.isNotEmpty()) {
                    wifiModes.add(0, HeadUnitCheck.WifiMode.AUTOMATIC)
                }
            }
            else -> runCatching {
                // With auto-select off, the stored hotspot mode is mapped to a check mode. A load
                // that fails or finds nothing leaves the choice null.
                AirPlayPersistence.loadWirelessHotspotMode(appContext)
            }.getOrNull()?.let {
                when (it) {
                    WirelessHotspotMode.WIFI_P2P -> HeadUnitCheck.WifiMode.WIFI_DIRECT
                    WirelessHotspotMode.LOCAL_ONLY_HOTSPOT -> HeadUnitCheck.WifiMode.AUTOMATIC
                    WirelessHotspotMode.EXTERNAL_WIFI -> HeadUnitCheck.WifiMode.EXTERNAL
                    WirelessHotspotMode.MANUAL -> HeadUnitCheck.WifiMode.HOTSPOT
                }
            }
        }
        // EXTERNAL is offered whenever the user picked it and the unit is not radio-less.
        if (userChosenMode == HeadUnitCheck.WifiMode.EXTERNAL &&
            HeadUnitCheck.WifiMode.EXTERNAL !in wifiModes &&
            !noWifi
        ) {
            wifiModes.add(HeadUnitCheck.WifiMode.EXTERNAL)
        }
        // microphone feature on PLUS at least one audio capture config (does not prove the mic works).
        val microphone = if (!readFeature(pm, PackageManager.FEATURE_MICROPHONE)) false
        else runCatching {
            // Null capture rates and a throw both count as capable. Only an empty list turns the
            // microphone off.
            AudioCapabilities.current().captureRates.let { it == null || it.isNotEmpty() }
        }.getOrDefault(true)
        // Whether the wireless route goes over the car's Bluetooth: remembered, or by default
        // with no dongle and a usable Bluetooth stack.
        val carRoute = runCatching {
            // A remembered route decides on its own. With nothing remembered, car Bluetooth is
            // assumed only if no dongle is attached and the phone stack is usable.
            val route = WirelessRouteMemory.remembered(appContext)?.route
            route == WirelessBtRoute.CAR_BLUETOOTH ||
                route == null && dongleState == HeadUnitCheck.Dongle.NONE && btUsable
        }.getOrDefault(false)
        val micPermission = runCatching {
            appContext.checkCallingOrSelfPermission(
                android.Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        // Touch points are inferred from feature flags, highest first: jazzhand gives 5, distinct
        // or basic multitouch gives 2, single touch gives 1 and no touchscreen gives 0.
        val multitouch = when {
            readFeature(pm, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND) -> 5
            readFeature(pm, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) ||
                readFeature(pm, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) -> 2
            readFeature(pm, PackageManager.FEATURE_TOUCHSCREEN) -> 1
            else -> 0
        }
        // The connection in progress, if any.
        val liveState = ConnectionProgress.state
        // Null while idle. The stuck detail takes priority over the stuck title.
        val live = liveState.takeIf { it.phase != ConnectionProgress.Phase.IDLE }?.let {
            HeadUnitCheck.Live(
                it.wireless, it.phase, it.step, it.stuckDetail ?: it.stuckTitle,
                ConnectionProgress.marksOf(it, it.phase),
            )
        }
        val runtime = runCatching { AndroidRuntimeLevel.probeDevice() }.getOrNull()
        val usbHostFeature = readFeature(pm, PackageManager.FEATURE_USB_HOST)
        // Only tests that the USB device directory exists; it does not prove access.
        val usbDeviceVisible = File("/dev/bus/usb").exists()
        val vpnFix = runCatching { QrBitmap.forVpnConsent(appContext, vpnGranted) }.getOrNull()
        val fps60Unsustainable = runCatching {
            appContext.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                .getBoolean("display_fps60_unsustainable", false)
        }.getOrDefault(false)
        val hevcUnsustainable = runCatching {
            AirPlayPersistence.loadHevcUnsustainable(appContext, AirPlayPersistence.hevcDecoderName())
        }.getOrDefault(false)
        // Frame rate is reported only while connected and is 0 in every other phase.
        val liveFps = if (liveState.phase == ConnectionProgress.Phase.CONNECTED) liveState.fps else 0
        // Bluetooth off: offer the fix unless API 31+ has no settings page to open.
        val bluetoothFix = runCatching {
            val settingsPage = QrBitmap.page(appContext, SystemSettingsShortcuts.Page.BLUETOOTH) != null
            // && binds tighter than ||, so no fix is offered unless the stack is OFF. On API 31
            // and above, the fix also needs a settings page that resolves.
            if (bluetoothStack != BluetoothStack.OFF || RealApi.SDK_INT >= 31 && !settingsPage) null
            else HeadUnitFixes.Fix.BLUETOOTH
        }.getOrNull()
        // Version names starting with ? become null.
        val dongleCoreVersion = dongleController?.version?.coreVersionName
            ?.takeUnless { it.startsWith("?") }
        val btleSupported = btUsable && readFeature(pm, PackageManager.FEATURE_BLUETOOTH_LE)
        // The chosen mode when it is offered, otherwise the first offered one.
        val activeWifiMode = userChosenMode?.takeIf { it in wifiModes } ?: wifiModes.firstOrNull()
        // on a radio-less unit the Wi-Fi band is meaningless, not "nothing usable".
        val wifi5In = if (noWifi) null else wifi5Ghz
        val notifGranted = runCatching { SystemHotspotProbe.isEnabled(appContext) }.getOrNull()
        val probe = port(appContext)
        val activityManager = appContext.getSystemService("activity") as? ActivityManager
        // Other apps' services are only listed before API 26.
        val runningServices = if (RealApi.SDK_INT < 26) activityManager?.let { manager ->
            runCatching {
                // Other apps' services are visible only below API 26. From 26 on runningServices
                // stays null and only processes are used. At most 200 services are read.
                manager.getRunningServices(200)?.map { it.service.packageName }
            }.getOrNull()
        } else null
        val runningProcesses = activityManager?.let { manager ->
            runCatching {
                // Flattens every package name attached to each running process; null if the call
                // throws.
                manager.runningAppProcesses?.flatMap { it.pkgList?.toList().orEmpty() }
            }.getOrNull()
        }
        // Only installed apps appear, because a failed getApplicationInfo skips the entry. A blank
        // or failed label falls back to the label from the list.
        val otherCarplay = HeadUnitCheck.OTHER_CARPLAY_APPS
            .mapNotNull { (pkg, fallbackLabel) ->
                val applicationInfo = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull()
                    ?: return@mapNotNull null
                val label = runCatching { pm.getApplicationLabel(applicationInfo).toString() }
                    .getOrNull()?.takeUnless { it.isBlank() } ?: fallbackLabel
                // running has three states. With no service list, a process match gives true and
                // anything else gives null (unknown). With a service list, a match in either list
                // gives true and no match gives false.
                val running = if (runningServices == null) {
                    if (runningProcesses != null && pkg in runningProcesses) true else null
                } else {
                    pkg in runningServices || runningProcesses != null && pkg in runningProcesses
                }
                HeadUnitCheck.OtherApp(label, pkg, running)
            }
        val backLongSeen = appContext.getSharedPreferences("free_auto_check_summary", Context.MODE_PRIVATE)
            .getBoolean("back_long_seen", false)
        // Values from the runtime probe are preferred. If the probe failed, RealApi's claimed and
        // probed SDK and Build.VERSION.RELEASE are used instead, and "?" is used when the release
        // is null.
        val claimedSdk = if (runtime != null) runtime.claimedSdk else RealApi.CLAIMED
        val claimedRelease = if (runtime != null) runtime.claimedRelease else Build.VERSION.RELEASE ?: "?"
        val probedSdk = if (runtime != null) runtime.probedSdk else RealApi.PROBED
        val sdk = RealApi.SDK_INT
        val runtimeMissingAt = runtime?.missingAt
        val buildPropSdk = runtime?.propSdk
        val buildPropRelease = runtime?.propRelease
        val runtimeMissing = runtime != null && runtime.missingAt != null
        // Needs a build-prop SDK that differs from the claimed one; a null propSdk never counts as
        // a mismatch.
        val propMismatch = runtime != null && runtime.propSdk != null &&
            runtime.propSdk != runtime.claimedSdk
        // Arguments are positional, so their order must match the Inputs constructor exactly.
        // Swapping two values of the same type, such as two Booleans, would still compile.
        return HeadUnitCheck.Inputs(
            usbHostFeature,
            usbDeviceVisible,
            usbConfigCount,
            usbPermissionOk,
            usbBtPortFound,
            vpnGranted,
            vpnFix,
            avcDecodeLevel,
            decodeHardwareHevc,
            fps60Unsustainable,
            hevcUnsustainable,
            liveFps,
            bluetoothStack,
            bluetoothFix,
            dongleState,
            dongleProductName,
            dongleCoreVersion,
            btleSupported,
            dongleLinkKeys,
            rfcomm,
            wifiModes,
            activeWifiMode,
            wifi5In,
            notifGranted,
            probe,
            otherCarplay,
            microphone,
            micPermission,
            carWired,
            carRoute,
            backLongSeen,
            multitouch,
            claimedSdk,
            claimedRelease,
            probedSdk,
            runtimeMissingAt,
            buildPropSdk,
            buildPropRelease,
            runtimeMissing,
            propMismatch,
            sdk,
            live,
        )
    }
}
