package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.net.VpnService
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.core.util.ObjectsCompat
import com.carup.car.R
import com.evvelin.xcertplay.airplay.AirPlayKnobState
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.network.SystemHotspotControl
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.HidButtonPressTask
import com.evvelin.xcertplay.orchestration.SiriRequest
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.qr.QrMatrix
import com.evvelin.xcertplay.qr.encode
import java.lang.ref.WeakReference

/**
 * The hotspot settings page's state and actions (switch, save, root retry), its QR codes, and the
 * settings' small shared helpers (system pages, focus, learned wheel keys).
 */
object QrBitmap {
    /** The hotspot change under way, or null. */
    @JvmField @Volatile var running: HotspotSettingsPage.Kind? = null

    /** The last hotspot change's result (also a failed check before a save). */
    @JvmField @Volatile var result: HotspotSettingsPage.Result? = null

    /** Whether [result] is shown on the page. */
    @JvmField var reveal = false

    /** The hotspot name and password being edited (null: the saved ones). */
    @JvmField var draftName: String? = null
    @JvmField var draftPassword: String? = null

    /** Whether the hotspot page shows the password in clear. */
    @JvmField var showPassword = false

    /** Whether the Wi-Fi card shows its password in clear. */
    @JvmField var passwordShown = false

    /** The external Wi-Fi password being typed (null: none is being edited). */
    @JvmField var externalDraft: String? = null

    @JvmField var bigQr: WeakReference<AlertDialog>? = null
    @JvmField var rootDialog: WeakReference<AlertDialog>? = null
    @JvmField var passwordField: WeakReference<EditText>? = null

    /** A wheel-key learning result waiting to be shown on the settings page. */
    @JvmField @Volatile var pendingFlash: WheelFlash? = null

    /** The page that started [running]; its result redraws it. */
    private var shown: WeakReference<DiPlayActivitySettingsKit>? = null

    /** Runs a hotspot change ([kind], through root when [viaRoot]) off the main thread. */
    @JvmStatic
    fun start(kit: DiPlayActivitySettingsKit, kind: HotspotSettingsPage.Kind, viaRoot: Boolean) {
        if (running != null) return
        val context = kit.activity.applicationContext
        // Without a draft, the saved details, else the system hotspot's own.
        val system by lazy { runCatching { SystemHotspotControl.read(context) }.getOrNull() }
        val ssid = (draftName ?: context.loadManualHotspotSsid().ifEmpty { system?.name ?: "" }).trim()
        val passphrase = draftPassword ?: context.loadManualHotspotPassphrase().ifEmpty { system?.password ?: "" }
        val op = when (kind) {
            HotspotSettingsPage.Kind.ON -> SystemHotspotControl.Op.ON
            HotspotSettingsPage.Kind.OFF -> SystemHotspotControl.Op.OFF
            HotspotSettingsPage.Kind.SAVE -> SystemHotspotControl.Op.SAVE
        }
        running = kind
        result = null
        reveal = false
        shown = WeakReference(kit)
        kit.render()
        Thread(DiPlayActivityResultPoster(kind, viaRoot, context, ssid, passphrase, op, null), "settings-hotspot")
            .apply { isDaemon = true }.start()
    }

    /** The end of a change ([UsbDefaultOfferTask], on the main thread): keeps the result and redraws. */
    @JvmStatic
    fun finished(outcome: SystemHotspotControl.Outcome, kind: HotspotSettingsPage.Kind, viaRoot: Boolean) {
        running = null
        val ok = outcome == SystemHotspotControl.Outcome.DONE
        result = HotspotSettingsPage.Result(ok, kind, outcome.code, viaRoot)
        reveal = true
        if (ok && kind == HotspotSettingsPage.Kind.SAVE) {
            draftName = null
            draftPassword = null
        }
        val kit = shown?.get() ?: return
        if (!kit.alive()) return
        if (ok) {
            kit.toast(kit.activity.getString(when (kind) {
                HotspotSettingsPage.Kind.ON -> R.string.hs273_done_on
                HotspotSettingsPage.Kind.OFF -> R.string.hs273_done_off
                HotspotSettingsPage.Kind.SAVE -> R.string.hs273_done_save
            }))
        }
        kit.render()
    }

    /** Offers to run [kind] again through root. */
    @JvmStatic
    fun askRoot(kit: DiPlayActivitySettingsKit, kind: HotspotSettingsPage.Kind) {
        val activity = kit.activity
        val dialog = Appearance.dialog(activity)
            .setTitle(activity.getString(R.string.hs273_root_title))
            .setMessage(activity.getString(R.string.hs273_root_body))
            .setPositiveButton(activity.getString(R.string.hs273_root_retry)) { _, _ -> start(kit, kind, true) }
            .setNegativeButton(activity.getString(R.string.cancel), null)
            .create()
        dialog.setOnDismissListener(WifiModeDismissListener(2, dialog))
        rootDialog = WeakReference(dialog)
        dialog.show()
        activity.tallButtons(dialog)
    }

    /** Asks before changing the hotspot that the running CarPlay session uses. */
    @JvmStatic
    fun confirmCarPlay(kit: DiPlayActivitySettingsKit, onCancel: () -> Unit, onConfirm: () -> Unit) {
        val activity = kit.activity
        val dialog = Appearance.dialog(activity)
            .setTitle(activity.getString(R.string.hs273_carplay_title))
            .setMessage(activity.getString(R.string.hs273_carplay_body))
            .setPositiveButton(activity.getString(R.string.save)) { _, _ -> onConfirm() }
            .setNegativeButton(activity.getString(R.string.cancel)) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
        activity.tallButtons(dialog)
    }

    /** Whether a running CarPlay session goes over the car hotspot. */
    @JvmStatic
    fun carPlayUsesHotspot(): Boolean {
        val context = DiPlayActivity.resumedScreen?.get() ?: return CarPlayBackgroundSession.hasSession()
        return CarPlayBackgroundSession.hasSession() && context.loadWirelessEnabled() &&
            context.loadWirelessHotspotMode() == WirelessHotspotMode.MANUAL
    }

    /** Forgets a result that no longer describes the page (a new password was made). */
    @JvmStatic
    fun dropStaleResult() {
        result = null
        reveal = false
    }

    /** The "WIFI:" text of a Wi-Fi network, for a QR code that phones join by. */
    @JvmStatic
    fun wifiText(ssid: String, password: String): String {
        fun esc(s: String) = s.replace(Regex("([\\\\;,:\"])"), "\\\\$1")
        return if (password.isEmpty()) "WIFI:T:nopass;S:${esc(ssid)};;" else "WIFI:T:WPA;S:${esc(ssid)};P:${esc(password)};;"
    }

    /**
     * [text] as a QR code, black on white with a four-module quiet zone, [px] pixels wide (whole
     * modules, at most [px]); 0 or less gives 8 pixels a module.
     */
    @JvmStatic
    fun renderText(px: Int, text: String): Bitmap {
        val matrix = encode(text, QrMatrix.Ec.M)
        val modules = matrix.size + 8
        val scale = if (px <= 0) 8 else maxOf(1, px / modules)
        val side = modules * scale
        val pixels = IntArray(side * side) { Color.WHITE }
        for (y in 0 until matrix.size) for (x in 0 until matrix.size) {
            if (!matrix[x, y]) continue
            for (dy in 0 until scale) {
                val row = ((y + 4) * scale + dy) * side
                for (dx in 0 until scale) pixels[row + (x + 4) * scale + dx] = Color.BLACK
            }
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
    }

    /** Whether the big QR code dialog is showing. */
    @JvmStatic
    fun isOpen(): Boolean = bigQr?.get()?.isShowing == true

    /** The system settings screen for [page], or null when the car has none. */
    @JvmStatic
    fun page(context: Context, page: SystemSettingsShortcuts.Page): Intent? {
        val intent = when (page) {
            SystemSettingsShortcuts.Page.SETTINGS -> Intent(Settings.ACTION_SETTINGS)
            SystemSettingsShortcuts.Page.WIFI -> Intent(Settings.ACTION_WIFI_SETTINGS)
            SystemSettingsShortcuts.Page.BLUETOOTH -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            SystemSettingsShortcuts.Page.TETHER -> Intent("android.settings.TETHER_SETTINGS")
            SystemSettingsShortcuts.Page.APP_INFO ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
            SystemSettingsShortcuts.Page.DEVELOPER -> Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            SystemSettingsShortcuts.Page.SOUND -> Intent(Settings.ACTION_SOUND_SETTINGS)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent.takeIf { runCatching { it.resolveActivity(context.packageManager) != null }.getOrDefault(false) }
    }

    /**
     * The fix offered for the VPN consent: none once it is granted, otherwise the consent screen
     * (when the system has one to show).
     */
    @JvmStatic
    fun forVpnConsent(context: Context, granted: Boolean?): HeadUnitFixes.Fix? =
        if (granted == true || VpnService.prepare(context) == null) null else HeadUnitFixes.Fix.VPN_CONSENT

    /**
     * The checkpoints that a controller status proves: the iPhone on the car's Wi-Fi
     * ([ConnectionSteps.Ev.JOINED]) once it joined the hotspot or the wireless link runs, and the
     * car found ([ConnectionSteps.Ev.FOUND_CAR]) once the wireless link runs. A wired status
     * proves none; the session, data and picture come from the session itself.
     */
    @JvmStatic
    fun ofStatus(wireless: Boolean, status: CarPlayStatus): Set<ConnectionSteps.Ev> = when {
        !wireless -> emptySet()
        status is CarPlayStatus.WaitingForIphoneWifi && status.joinedHotspot == true -> setOf(ConnectionSteps.Ev.JOINED)
        status is CarPlayStatus.RunningWireless || status is CarPlayStatus.WirelessActive ->
            setOf(ConnectionSteps.Ev.JOINED, ConnectionSteps.Ev.FOUND_CAR)
        else -> emptySet()
    }

    /**
     * The checklist step (from 1, as [ConnectionSteps.of] numbers them) that a controller status
     * belongs to; null for a status that is no step (failures, endings).
     * Wireless: Bluetooth, Wi-Fi, car found, session. Wired: USB, iAP2 link, USB network, session.
     */
    @JvmStatic
    fun forStatus(wireless: Boolean, status: CarPlayStatus): Int? = if (wireless) when (status) {
        is CarPlayStatus.WaitingForPairedIphone, is CarPlayStatus.ConnectingBluetooth,
        is CarPlayStatus.SwitchingBluetoothRoute, is CarPlayStatus.Pairing,
        is CarPlayStatus.ConnectingControl, is CarPlayStatus.RunningControl -> 1
        is CarPlayStatus.StartingHotspot, is CarPlayStatus.HotspotReady,
        is CarPlayStatus.SwitchingWifiLink, is CarPlayStatus.WaitingForIphoneWifi -> 2
        is CarPlayStatus.RunningWireless -> 3
        is CarPlayStatus.WirelessActive -> 4
        else -> null
    } else when (status) {
        is CarPlayStatus.WaitingForIphone, is CarPlayStatus.DiscoveringIphone,
        is CarPlayStatus.RequestingIphonePermission, is CarPlayStatus.SelectingConfiguration,
        is CarPlayStatus.WaitingForReenumeration, is CarPlayStatus.WaitingForIphoneTrust,
        is CarPlayStatus.WaitingForIphoneUnlock, is CarPlayStatus.Pairing -> 1
        is CarPlayStatus.DiscoveringMfi, is CarPlayStatus.RequestingMfiPermission,
        is CarPlayStatus.WaitingForMfi, is CarPlayStatus.MfiReady, is CarPlayStatus.ConnectingControl -> 2
        is CarPlayStatus.AttachingNetwork, is CarPlayStatus.OpeningDataPaths -> 3
        is CarPlayStatus.RunningControl -> 4
        else -> null
    }

    /** The way the attempt goes once [evidence] is seen: every step applies to [ConnectionSteps.Route.ANY]. */
    @JvmStatic
    fun route(current: ConnectionSteps.Route, evidence: Set<ConnectionSteps.Ev>): ConnectionSteps.Route = current

    /**
     * A media button ([event] from [source]): offered to [learn] (the wheel-key learning) first;
     * then a key bound to an action (the learned table, else the built-in codes) is taken: the
     * transport actions go to the iPhone through [send] (code and name), the Siri key asks the
     * iPhone's session for Siri, the knob keys move or press the session's knob, answer and hang up
     * press the session's telephony buttons, and the app's own
     * key opens it through [open]. The key's release is taken with it. False leaves the key to the
     * system.
     */
    @JvmStatic
    fun handle(
        event: KeyEvent,
        source: WheelKeySource,
        learn: (Any?, Any?) -> Any?,
        open: () -> Any?,
        send: (Any?, Any?) -> Any?,
    ): Boolean {
        if (learn(event, source) == true) return true
        val action = ObjectsCompat.actionFor(event.keyCode) ?: return false
        val knob = when (action) {
            WheelAction.KNOB_UP -> AirPlayKnobState(y = -1)
            WheelAction.KNOB_DOWN -> AirPlayKnobState(y = 1)
            WheelAction.KNOB_LEFT -> AirPlayKnobState(x = -1)
            WheelAction.KNOB_RIGHT -> AirPlayKnobState(x = 1)
            WheelAction.KNOB_SELECT -> AirPlayKnobState(select = true)
            else -> null
        }
        if (knob != null) {
            // A knob key is the knob HID device's nudge or select while held; its release lets go.
            val session = CarPlayBackgroundSession.owner?.get()?.activeAirPlaySession ?: return false
            if (event.repeatCount == 0) {
                val state = if (event.action == KeyEvent.ACTION_DOWN) knob else AirPlayKnobState()
                Thread({ runCatching { session.sendKnob(state) } }, "knob-key").start()
            }
            return true
        }
        if (action == WheelAction.SIRI) {
            // The Siri key asks the iPhone for Siri while it is held (press, then release).
            val session = CarPlayBackgroundSession.owner?.get()?.activeAirPlaySession ?: return false
            if (event.repeatCount == 0) {
                val pressed = event.action == KeyEvent.ACTION_DOWN
                Thread({ runCatching { SiriRequest(pressed).invoke(session) } }, "siri-key").start()
            }
            return true
        }
        val telephony = when (action) {
            WheelAction.ANSWER -> 1 // hook switch
            WheelAction.HANG_UP -> 4 // drop
            else -> null
        }
        if (telephony != null) {
            // Answer and hang up press and let go of the telephony HID device's button.
            val session = CarPlayBackgroundSession.owner?.get()?.activeAirPlaySession ?: return false
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                Thread(HidButtonPressTask(session, telephony, 1), "telephony-key").start()
            }
            return true
        }
        val transport = when (action) {
            WheelAction.PLAY -> 1 to "play"
            WheelAction.PAUSE -> 2 to "pause"
            WheelAction.PLAY_PAUSE -> 3 to "play_pause"
            WheelAction.NEXT -> 4 to "next"
            WheelAction.PREVIOUS -> 5 to "previous"
            else -> null
        }
        if (transport == null && action != WheelAction.OPEN_FREE_AUTO) return false
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return true
        if (transport == null) {
            open()
            return true
        }
        return send(transport.first, transport.second) == true
    }

    /** A USB Bluetooth receiver ([dongle]) is plugged in: the home screen tells once that it is used by default. */
    @JvmStatic
    fun maybeOffer(activity: Activity, dongle: UsbDevice?) {
        if (dongle != null && activity is DiPlayActivity) activity.showDongleDefaultHintOnce()
    }

    /** Moves the focus to [view], shows the keyboard and scrolls it into view. */
    @JvmStatic
    fun focus(view: View?) {
        view ?: return
        view.requestFocus()
        view.post(`SettingsKitKt$$ExternalSyntheticLambda0`(view, 1))
        view.post(`SettingsKitKt$$ExternalSyntheticLambda0`(view, 0))
    }

    /** The learned wheel keys: each action with its key code (prefs `diplay_wheel_keys`, by storage key). */
    @JvmStatic
    fun load(context: Context): Map<WheelAction, Int> {
        val stored = context.getSharedPreferences("diplay_wheel_keys", Context.MODE_PRIVATE).all
        return WheelAction.values().mapNotNull { a -> (stored[a.storageKey] as? Int)?.let { a to it } }.toMap()
    }

    @JvmStatic
    fun save(context: Context, keys: Map<WheelAction, *>) {
        val edit = context.getSharedPreferences("diplay_wheel_keys", Context.MODE_PRIVATE).edit().clear()
        keys.forEach { (action, code) -> if (code is Int) edit.putInt(action.storageKey, code) }
        edit.apply()
    }
}
