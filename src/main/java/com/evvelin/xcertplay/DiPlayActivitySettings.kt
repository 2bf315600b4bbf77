package com.evvelin.xcertplay

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import com.carup.car.R
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.media.MediaAudioBuffer
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

// The members of DiPlayActivity that the settings rows' handlers (DiPlayActivityClickAction,
// DiPlayActivityLambda46, ...) call; the sections and rows are in DiPlayActivitySettingsRows.kt.

/** The kit the settings pages' handlers get. */
val DiPlayActivity.settingsKit: DiPlayActivitySettingsKit
    get() = DiPlayActivitySettingsKit(this)

private val pairings = java.util.WeakHashMap<DiPlayActivity, IphonePairing>()
private val wheelFlashes = java.util.WeakHashMap<DiPlayActivity, WheelFlash>()

/** The iPhone picker while it is open (v11's PhonePicker stops it once a phone is chosen). */
var DiPlayActivity.pairing: IphonePairing?
    get() = pairings[this]
    set(value) { if (value == null) pairings.remove(this) else pairings[this] = value }

/** A wheel-key learning result shown on the settings page for a moment. */
var DiPlayActivity.wheelFlash: WheelFlash?
    get() = wheelFlashes[this]
    set(value) { if (value == null) wheelFlashes.remove(this) else wheelFlashes[this] = value }

// ---------------------------------------------------------------- connection

fun DiPlayActivity.wifiModeLabel(mode: WirelessHotspotMode): String = getString(
    when (mode) {
        WirelessHotspotMode.WIFI_P2P -> R.string.chk_mode_p2p
        WirelessHotspotMode.LOCAL_ONLY_HOTSPOT -> R.string.chk_mode_hotspot
        WirelessHotspotMode.MANUAL -> R.string.car_hotspot_page
        WirelessHotspotMode.EXTERNAL_WIFI -> R.string.chk_mode_external
    }
)

/** Saves [mode] as the chosen wireless link (automatic choice off) and redraws. */
fun DiPlayActivity.chooseWifiLink(mode: WirelessHotspotMode) {
    val before = loadWirelessHotspotMode()
    val wasAuto = loadWirelessHotspotAutoSelect()
    AirPlayPersistence.prefs(this).edit()
        .putString("wireless_hotspot_mode", mode.name)
        .putBoolean("wireless_hotspot_auto_select", false)
        .apply()
    pendingCarHotspotSetup = false
    render()
    if (before != mode || wasAuto) offerReconnect(getString(R.string.wireless_link_row))
}

/** The car's current Wi-Fi network name, or null when it can't be read. */
fun DiPlayActivity.currentWifiName(): String? = runCatching {
    @Suppress("DEPRECATION")
    (applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager).connectionInfo?.ssid
        ?.removeSurrounding("\"")?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" }
}.getOrNull()

fun DiPlayActivity.mediaBufferLabel(millis: Int): String =
    if (millis <= 0) getString(R.string.appearance_auto) else "$millis ms"

/** Picks the music buffer; automatic removes `media_buffer_ms` (AdaptiveMusicBuffer checks its presence). */
fun DiPlayActivity.chooseMusicBuffer() {
    val choices = MediaAudioBuffer.presets.map { it as Int }
    val current = choices.indexOf(loadMediaBufferMillis()).coerceAtLeast(0)
    ChoiceDialog.show(this, getString(R.string.music_buffer), choices.map { ChoiceOption(mediaBufferLabel(it), "", true) },
        checked = current, positive = getString(R.string.save), negative = getString(R.string.cancel),
        onPositive = { picked ->
            val edit = AirPlayPersistence.prefs(this).edit()
            if (choices[picked] <= 0) edit.remove("media_buffer_ms") else edit.putInt("media_buffer_ms", choices[picked])
            edit.apply()
            render()
            offerReconnect(getString(R.string.music_buffer))
        })
}

fun DiPlayActivity.rotationLabel(choice: ScreenRotation.Choice): String =
    choice.degrees?.let { getString(R.string.rot_degrees, it) } ?: getString(R.string.rot_auto)

/** Ends a rotation trial: [keep] saves [choice], otherwise [previous] stays and is applied again. */
fun DiPlayActivity.endRotationTrial(choice: ScreenRotation.Choice, previous: ScreenRotation.Choice, keep: Boolean) {
    ScreenRotation.trial = null
    getSharedPreferences("diplay", Context.MODE_PRIVATE).edit()
        .putString("screen_rotation", (if (keep) choice else previous).key).apply()
    ScreenRotation.apply(this)
    rotationDialog?.let { if (it.isShowing) it.dismiss() }
    rotationDialog = null
    render()
}

// ---------------------------------------------------------------- Bluetooth / phone

/** Lists bonded and nearby iPhones ([IphonePairing]); the one picked becomes the phone. */
fun DiPlayActivity.choosePhone() {
    val adapter = bluetoothAdapterCompat()
    if (adapter == null) {
        toast(getString(R.string.enable_the_car_s_bluetooth_and_pair_your_iphone_first))
        return
    }
    pairing?.stop()
    val picker = IphonePairing(this, adapter) { device ->
        pairing = null
        chosen(device, runCatching { device.name }.getOrNull() ?: device.address, "picked in the iPhone list")
    }
    pairing = picker
    picker.start()
}

/** Makes [device] the phone and connects to it wirelessly. */
fun DiPlayActivity.chosen(device: BluetoothDevice, name: String, reason: String) {
    Log.i("xcertplay-boot", "iPhone chosen: $reason")
    getSharedPreferences("diplay", Context.MODE_PRIVATE).edit()
        .putString("phone_address", device.address)
        .putString("phone_name", name)
        .apply()
    pendingWireless = false
    toast(getString(R.string.switching_iphone, name))
    render()
    connect(true, false)
}

/** A phone bonded while the app waited for one (after a forget, or before any was chosen). */
fun DiPlayActivity.onPaired(device: BluetoothDevice) {
    val saved = getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null)
    if (pendingWireless || saved == null) {
        chosen(device, runCatching { device.name }.getOrNull() ?: device.address, "paired in Bluetooth settings")
    }
}

/** Starts the wireless connection to the chosen phone again. */
fun DiPlayActivity.startWireless() = connect(true, false)

/** Whether the car's own Bluetooth stack keeps Android's adapter from pairing the iPhone. */
fun DiPlayActivity.vendorBluetoothOnly(): Boolean = bluetoothAdapterCompat() == null

/** Whether the USB Bluetooth receiver is switched on in its settings. */
fun DiPlayActivity.externalBtOn(): Boolean =
    getSharedPreferences("free_auto_usb_bt", Context.MODE_PRIVATE).getBoolean("enabled", false)

/** Whether a USB Bluetooth receiver is plugged in: a USB device of the Bluetooth class (0xE0). */
fun DiPlayActivity.usbBluetoothAdapterPresent(): Boolean = runCatching {
    val usb = getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager
    usb.deviceList.values.any { d ->
        d.deviceClass == 0xE0 || (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == 0xE0 }
    }
}.getOrDefault(false)

/** The person leaves for the system's Bluetooth settings; a running session is kept meanwhile. */
fun DiPlayActivity.preserveSessionForBluetoothSettings(reason: String) {
    Log.i("xcertplay-boot", "keeping the session while away: $reason")
}

/** Registers [BondWatchReceiver] once, at run time, for the whole app; bonds reach the resumed home screen. */
object BondWatch {
    @Volatile private var registered: java.lang.ref.WeakReference<Context>? = null

    fun ensure(context: Context) {
        val app = context.applicationContext
        if (registered?.get() === app) return
        registered = java.lang.ref.WeakReference(app)
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED).apply { addAction(BluetoothDevice.ACTION_UUID) }
        val receiver = BondWatchReceiver { device -> DiPlayActivity.resumedScreen?.get()?.onPaired(device) }
        runCatching {
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                context.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.applicationContext.registerReceiver(receiver, filter)
            }
        }.onFailure { registered = null }
    }
}

// ---------------------------------------------------------------- audio routing

/** The audio channel picker: default, or channels 1 to 10. [onPick] gets the index chosen. */
fun DiPlayActivity.showChannelDialog(title: String, current: Int, navigation: Boolean, onPick: (Any?) -> Unit) {
    val name = GlassLambda0(this)
    Log.i("xcertplay-boot", "channel dialog (navigation=$navigation)")
    ChoiceDialog.show(this, title, (0..10).map { ChoiceOption(name(it).toString(), "", true) },
        checked = current, positive = getString(R.string.save), negative = getString(R.string.cancel),
        onPositive = { onPick(it) })
}

// ---------------------------------------------------------------- wheel keys, identity, location

/**
 * Checks the car's ADB access (off the main thread) into [DiPlayActivity.adbStatus]; a newer
 * check or a redraw drops an older one's answer. [applyBattery] reconnects once the battery can
 * be read.
 */
fun DiPlayActivity.checkAdbAccess(force: Boolean, applyBattery: Boolean) {
    val view = adbStatus ?: return
    val generation = ++adbCheckGeneration
    view.setTextColor(Glass.current.muted)
    view.text = getString(R.string.adb_checking)
    Thread(DiPlayActivityExternalSyntheticLambda234(this, force, view, generation, applyBattery), "settings-adb-check")
        .apply { isDaemon = true }.start()
}

/** Reconnects so the cluster map takes a changed layout. */
fun DiPlayActivity.reconnectForClusterMap() {
    offerReconnect(getString(R.string.cluster_map))
}

// ---------------------------------------------------------------- row builders

/**
 * Appends an action row: the title with [subtitle] under it (child 0), an icon drawn from [icon]
 * before the title, and a chevron at the end when [chevron] is set. The row is clickable; its
 * content description is the title.
 */
fun DiPlayActivity.actionRow(layout: LinearLayout, title: String, subtitle: CharSequence, icon: List<Path2D>?, chevron: Boolean): WrapRow {
    val row = WrapRow(this, dp(4))
    val texts = column()
    val name = label(title, 17, Glass.current.text, false)
    if (icon != null) {
        name.setCompoundDrawablesRelative(Path2D.icon(icon, dp(22), Glass.current.accent), null, null, null)
        name.compoundDrawablePadding = dp(12)
    }
    texts.addView(name)
    texts.addView(label(subtitle.toString(), 14, Glass.current.muted, false).apply {
        if (subtitle.isEmpty()) visibility = View.GONE
    })
    row.addView(texts)
    row.addView(label(if (chevron) "›" else "", 22, Glass.current.muted, false).apply {
        if (!chevron) visibility = View.GONE
    })
    row.minimumHeight = dp(56)
    row.contentDescription = title
    row.isClickable = true
    row.isFocusable = true
    layout.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    return row
}

/** An icon made of paths in a 24 × 24 box (the settings rows' line icons). */
class Path2D(@JvmField val path: Path, @JvmField val filled: Boolean = false) {
    companion object {
        /** A [size]-pixel drawable of [paths] in [color]. */
        fun icon(paths: List<Path2D>, size: Int, color: Int): Drawable = object : Drawable() {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; strokeWidth = 2f; strokeCap = Paint.Cap.ROUND }

            override fun draw(canvas: Canvas) {
                canvas.save()
                canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
                paths.forEach { p ->
                    paint.style = if (p.filled) Paint.Style.FILL else Paint.Style.STROKE
                    canvas.drawPath(p.path, paint)
                }
                canvas.restore()
            }

            override fun setAlpha(alpha: Int) { paint.alpha = alpha }
            override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
            @Deprecated("Deprecated in Java")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        }.apply { setBounds(0, 0, size, size) }
    }
}

// ---------------------------------------------------------------- start-up and radios

/**
 * The car's Bluetooth is the maker's own (no Android Bluetooth here): the person is told to pair
 * the iPhone there, and the system's Bluetooth page opens where one exists ([showErrors]: say so
 * when none does).
 */
fun DiPlayActivity.offerVendorGuidance(showErrors: Boolean) {
    toast(getString(R.string.enable_the_car_s_bluetooth_and_pair_your_iphone_first))
    val page = android.content.Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
    if (showErrors) openSystem(page) else runCatching { startActivity(page) }
}

/**
 * The first launch's setup, started once: choosing the iPhone when none was ever chosen (the
 * choice then connects). True when it started.
 */
fun DiPlayActivity.startFirstLaunchSetupOnce(): Boolean {
    val prefs = getSharedPreferences("diplay", Context.MODE_PRIVATE)
    if (prefs.getBoolean("first_launch_setup_done", false)) return false
    prefs.edit().putBoolean("first_launch_setup_done", true).apply()
    if (prefs.getString("phone_address", null) != null || vendorBluetoothOnly()) return false
    choosePhone()
    return true
}

/**
 * The connection that start-up owes ("connect when the app opens"): with no session running, it
 * waits for the radios of the last used connection ([connectWhenRadiosReady]) and connects.
 */
fun DiPlayActivity.runPendingAutoConnect() {
    pendingAutoConnectAtBoot = false
    if (!getSharedPreferences("diplay", Context.MODE_PRIVATE).getBoolean("auto_connect", true)) return
    if (CarPlayBackgroundSession.hasSession()) return
    autoStartWaiting = true
    handler.post(DiPlayAutoStartTask(this, 0, loadWirelessEnabled(), AUTO_CONNECT_DELAY_MS))
}

/** How long the automatic connection waits once the radios are ready. */
private const val AUTO_CONNECT_DELAY_MS = 1_000L

/** Tells once that a plugged-in USB Bluetooth receiver is used by default for wireless CarPlay. */
fun DiPlayActivity.showDongleDefaultHintOnce() {
    val prefs = getSharedPreferences("renbedor_usb_bt_permission", Context.MODE_PRIVATE)
    if (prefs.getBoolean("hint_shown", false)) return
    prefs.edit().putBoolean("hint_shown", true).apply()
    toast(getString(R.string.usb_bt_default_hint))
}

/** The result of switching the system hotspot on from the settings: said, and the page redrawn. */
fun DiPlayActivity.onSystemHotspotSwitched(on: LegacySoftApManager.Companion.SwitchOn) {
    Log.i("xcertplay-boot", "system hotspot switch: $on")
    when (on) {
        LegacySoftApManager.Companion.SwitchOn.ALREADY_ON, LegacySoftApManager.Companion.SwitchOn.SWITCHED_ON ->
            toast(getString(R.string.hs273_state_on))
        LegacySoftApManager.Companion.SwitchOn.NEEDS_PERMISSION -> requestWriteSettingsIfNeeded()
        else -> openCarWifiSettings()
    }
    render()
}
