/*
 * Packs a numbered set of context-bound jobs into one callable. invoke switches on classId and
 * either returns a diagnostic value (package, notification, Bluetooth, hotspot, display, memory or
 * network state) or performs a side effect and returns Unit. The branches that start background
 * work share bridge objects, and each checks that bridge's started flag under its lock. Any
 * classId outside 0–18 falls through to opening network ADB on NetworkAdbPersistence.PORT.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.DisplayMetrics
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.compat.LowMemoryGate
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.hud.BydClusterBridge
import com.evvelin.xcertplay.hud.BydFactoryNavigationOutput
import com.evvelin.xcertplay.hud.BydHudBridge
import com.evvelin.xcertplay.hud.BydStandaloneHudOutput
import com.evvelin.xcertplay.hud.BydStandaloneNavigationBridge
import com.evvelin.xcertplay.network.CarPlayBonjour
import com.evvelin.xcertplay.network.HotspotIpv6Check
import com.evvelin.xcertplay.network.Ipv6RouteRepair
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.network.NetworkAdbPersistence
import com.evvelin.xcertplay.network.SystemHotspotProbe
import com.evvelin.xcertplay.usbbt.UsbBtSession
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Callers hold an instance as a () -> Any? and learn the result type only from the chosen classId.
 * An exception thrown inside a branch reaches the caller.
 */
class ContextAction(private val context: Context, private val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                // The debuggable flag comes from the application flags bitmask: a nonzero AND with
                // FLAG_DEBUGGABLE means the build is debuggable.
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                "${context.packageName} ${info.versionName} (${info.versionCode}) " +
                    "debuggable=${(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0}"
            }
            1 -> {
                NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
            2 -> {
                // A null consent answer is reported as the text unknown rather than null.
                VpnConsentState.granted(context) ?: "unknown"
            }
            3 -> {
                // Only the class name of the vendor autostart screen is reported, or none when
                // there is no intent or no component.
                AutostartSettings.vendorIntent(context)?.component?.className ?: "none"
            }
            4 -> {
                AutostartSettings.miuiPermissionIntent(context)?.component?.className ?: "none"
            }
            5 -> {
                val adapter = context.bluetoothAdapterCompat()
                if (adapter == null) "no Android adapter" else {
                    // Reading bondedDevices can throw, for example without Bluetooth permission.
                    // The failure becomes null and prints as unknown instead of aborting the whole
                    // line.
                    val bonded = runCatching { adapter.bondedDevices.toList() }.getOrNull()
                    // The saved phone address itself is never printed, only whether one is set and
                    // whether it is still bonded. That second flag is false when nothing is saved
                    // or the bond list was unreadable.
                    val saved = context.getSharedPreferences("diplay", Context.MODE_PRIVATE)
                        .getString("phone_address", null)
                    buildString {
                        append("enabled=").append(adapter.isEnabled)
                        append(" state=").append(adapter.state)
                        append(" bonded=").append(bonded?.size ?: "unknown")
                        append(" savedIphone=").append(if (saved == null) "none" else "set")
                        append(" savedIphoneStillBonded=").append(
                            saved != null && bonded?.any { it.address == saved } == true
                        )
                    }
                }
            }
            6 -> {
                buildString {
                    append("transport=")
                    append(if (context.loadWirelessEnabled()) "wireless" else "USB")
                    append(" linkAutoSelect=").append(context.loadWirelessHotspotAutoSelect())
                    append(" hotspotMode=").append(context.loadWirelessHotspotMode())
                    append(" systemHotspotReadable=")
                        .append(SystemHotspotProbe.read(context) != null)
                    append(" autoSelectOrder=")
                        .append(ObjectsCompat.candidates(context, context.loadManualHotspotSsid(), false).joinToString(">"))
                    append(" carHotspotNameLength=")
                        .append(context.loadManualHotspotSsid().length)
                    append(" carHotspotSecretLength=")
                        .append(context.loadManualHotspotPassphrase().length)
                    append(" ")
                }
            }
            7 -> {
                buildString {
                    // Both preferences read here default to true when they were never written.
                    append("autoStartOnBoot=")
                        .append(context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                            .getBoolean("auto_start_on_boot", true))
                    append(" autoConnect=")
                        .append(context.getSharedPreferences("diplay", Context.MODE_PRIVATE)
                            .getBoolean("auto_connect", true))
                    append(" language=")
                        .append(AppLocale.preference(context))
                }
            }
            8 -> {
                "hevc=${context.loadHevcEnabled()} fps=${context.fpsSummary()} " +
                    "scale=${context.loadDisplayScaleTenths() * 10}% " +
                    "musicBufferMs=${context.loadMediaBufferMillis()}"
            }
            9 -> {
                HotspotIpv6Check.run(context, null)
            }
            10 -> {
                val m: DisplayMetrics = context.resources.displayMetrics
                val config = context.resources.configuration
                "px=${m.widthPixels}x${m.heightPixels} dpi=${m.densityDpi} " +
                    "dp=${(m.widthPixels / m.density).toInt()}x${(m.heightPixels / m.density).toInt()} " +
                    "fontScale=${config.fontScale} orientation=${config.orientation}"
            }
            11 -> {
                LegacySoftApManager.canWriteSettings(context)
            }
            12 -> {
                // The result of startAndWait is passed to the settings page on the main thread
                // with code 1. The restart branch below passes code 2, so the page can tell the
                // two paths apart.
                val cleared = ChoiceDialog.startAndWait(context)
                ExternalBluetoothSettingsPage.onMain(ExternalBluetoothStringAction(cleared, 1))
                Unit
            }
            13 -> {
                // The running session is stopped before the new start. A null result is logged as
                // ok.
                UsbBtSession.stop()
                val err = ChoiceDialog.startAndWait(context)
                Log.i(
                    "xcertplay-boot",
                    "usb bt receiver restarted from settings: ${err ?: "ok"}"
                )
                ExternalBluetoothSettingsPage.onMain(ExternalBluetoothStringAction(err, 2))
                Unit
            }
            14 -> {
                // Holding the bridge lock makes the output check and the started flag one step, so
                // concurrent calls create one output and schedule one ticker. The context here is
                // replaced on every call, while the HUD and cluster paths set it only once.
                synchronized(BydStandaloneNavigationBridge.lock) {
                    BydStandaloneNavigationBridge.context = context.applicationContext
                    if (BydStandaloneNavigationBridge.output == null) {
                        BydStandaloneNavigationBridge.output =
                            if (BydStandaloneHudOutput.available(context)) BydStandaloneHudOutput(context) else null
                    }
                    if (BydStandaloneNavigationBridge.output != null && !BydStandaloneNavigationBridge.started) {
                        BydStandaloneNavigationBridge.started = true
                        // A daemon thread keeps the ticker from holding the process alive. tick
                        // runs at once, then 500 ms after each previous run ends.
                        Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
                            .scheduleWithFixedDelay({ BydStandaloneNavigationBridge.tick() }, 0, 500, TimeUnit.MILLISECONDS)
                    }
                }
                Unit
            }
            15 -> bindHudNavigation()
            16 -> connectCluster()
            17 -> LowMemoryGate.availableRamMb(context)
            18 -> CarPlayBonjour.bonjourStatus(context)
            else -> Ipv6RouteRepair.openAdb(context, false, NetworkAdbPersistence.PORT)
        }
    }

    // Runs one tick of a periodic sender; a failing tick is logged so the schedule keeps running.
    private fun sender(name: String, tick: () -> Unit) = Runnable {
        // Catching Throwable matters because a scheduled executor stops all later runs of a task
        // whose run throws.
        try {
            tick()
        } catch (t: Throwable) {
            Log.w(name, "sender tick failed", t)
        }
    }

    /**
     * Binds the HUD bridge on every call but starts its sender only once. The first tick comes
     * after 300 ms, and each later one 300 ms after the previous run ends.
     */
    private fun bindHudNavigation(): Any? {
        synchronized(BydHudBridge.lock) {
            if (BydHudBridge.context == null) {
                BydHudBridge.context = context.applicationContext
            }
            BydHudBridge.bindLocked()
            if (!BydHudBridge.senderStarted) {
                BydHudBridge.senderStarted = true
                val service = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
                service.scheduleWithFixedDelay(
                    sender("hud") { BydHudBridge.tick() },
                    300,
                    300,
                    TimeUnit.MILLISECONDS,
                )
            }
        }
        return Unit
    }

    /**
     * Setup happens only on the first call, while the bridge context is still null. Later calls
     * return Unit without checking availability again.
     */
    @Suppress("StaticFieldLeak")
    private fun connectCluster(): Any? {
        synchronized(BydClusterBridge.lock) {
            if (BydClusterBridge.context == null) {
                BydClusterBridge.context = context.applicationContext
                // The cluster counts as available only when the com.byd.amapservice package is
                // installed. NameNotFoundException means it is absent.
                val amapAvailable = try {
                    context.packageManager.getPackageInfo("com.byd.amapservice", 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
                BydClusterBridge.available = amapAvailable
                // When that package is missing, a package name ending in .hudtest still gets a
                // factory navigation output and is marked available.
                if (!amapAvailable && context.packageName.endsWith(".hudtest")) {
                    BydClusterBridge.factory = BydFactoryNavigationOutput(context.applicationContext)
                    BydClusterBridge.available = true
                }
                android.util.Log.i(
                    "DiPlay-BYD-Cluster",
                    "cluster adapter available=${BydClusterBridge.available} factoryTest=${BydClusterBridge.factory != null}",
                )
                if (BydClusterBridge.available && !BydClusterBridge.senderStarted) {
                    BydClusterBridge.senderStarted = true
                    // With a fixed rate, ticks start one second after setup and then once per
                    // second, whatever their duration. A tick that runs long delays the next one
                    // but never overlaps it.
                    Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }.scheduleAtFixedRate(
                        sender("cluster") { BydClusterBridge.tick() },
                        1,
                        1,
                        TimeUnit.SECONDS,
                    )
                }
            }
        }
        return Unit
    }
}
