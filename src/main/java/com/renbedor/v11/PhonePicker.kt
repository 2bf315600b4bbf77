/*
 * Shows a dialog of bonded Bluetooth phones and records which phone is behind the active wireless
 * CarPlay session. choose and switchPhone call show, which builds a PhonePicker whose init fills
 * the list through refresh and opens the dialog. Tapping a phone runs select, which stores it as
 * the explicit choice, enables wireless and connects if needed. A trailing null entry reopens the
 * picker listing every bonded device. rememberBootstrapPeer and recordFirstFrame keep one Peer per
 * controller under the companion lock, and activeAddress reads that Peer to tag the projecting
 * row.
 */
package com.renbedor.v11

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.ArrayAdapter
import com.carup.car.R
import com.evvelin.xcertplay.Appearance
import com.evvelin.xcertplay.CarPlayBackgroundSession
import com.evvelin.xcertplay.DiPlayActivity
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.choosePhone
import com.evvelin.xcertplay.pairing
import com.evvelin.xcertplay.vendorBluetoothOnly
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap

/** Lists bonded phones and stores the user's explicit choice. */
class PhonePicker private constructor(
    private val activity: DiPlayActivity,
    switching: Boolean,
    private val allPaired: Boolean,
) {
    /**
     * Index 0 is the all-paired title and entry, 1 the projecting tag and 2 the last-connected
     * tag.
     */
    private val labels = pickerLabels(activity)
    /**
     * Matches rows index for index, and a null entry stands for the "choose from paired phones"
     * row.
     */
    private val choices = ArrayList<BluetoothDevice?>()
    private val rows: ArrayAdapter<String>
    private val dialog: AlertDialog

    init {
        val builder = Appearance.dialog(activity)
        rows = ArrayAdapter<String>(builder.context, android.R.layout.simple_list_item_1)
        builder.setTitle(
            if (allPaired) labels[0]
            else activity.getString(if (switching) R.string.switch_iphone else R.string.choose_iphone),
        )
        builder.setAdapter(rows) { _, which ->
            val device = choices[which]
            if (device == null) {
                // The null entry opens a second picker in all-paired mode with the same switching
                // flag.
                show(activity, switching = switching, allPaired = true)
            } else select(activity, device)
        }
        // Must run before the emptiness check below, since choices is only filled here.
        refresh()
        builder.setNegativeButton(R.string.cancel, null)
        if (allPaired) builder.setNeutralButton(R.string.open_bluetooth) { _, _ ->
            activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
        // In filtered mode choices always ends with the null entry, so this message can only
        // appear in all-paired mode with nothing bonded.
        if (allPaired && choices.isEmpty()) {
            builder.setMessage(R.string.enable_the_car_s_bluetooth_and_pair_your_iphone_first)
        }
        dialog = builder.show()
        Appearance.followAppDirection(dialog)
    }

    private fun refresh() {
        val preferences = history(activity)
        val activeAddress = activeAddress()
        val lastSuccessful = preferences.getString(LAST_SUCCESSFUL, null)
        val bonded = bonded(activity)
        // All-paired mode skips filtering, while filtered mode also admits phones that
        // pairedCarPlayIphones reports.
        val similarly = if (allPaired) null else activity.pairedCarPlayIphones()
        val similarSet = if (similarly == null) emptySet() else HashSet(similarly)
        val names = HashMap<BluetoothDevice, String>()
        val lastSeen = HashMap<BluetoothDevice, Long>()
        val duplicateNames = HashMap<String, Int>()
        choices.clear()
        bonded?.forEach { device ->
            val address = device.address
            val seen = preferences.getLong("time:$address", 0L)
            // In filtered mode, a bonded device is dropped unless it is projecting now, has a
            // recorded use time, or is in similarSet. A never-used headset with time 0 is
            // therefore hidden.
            if (!allPaired && address != activeAddress && seen <= 0L && device !in similarSet) return@forEach
            val label = name(preferences, device)
            names[device] = label
            lastSeen[device] = seen
            // Counts each label so that repeated names can get their address appended below.
            duplicateNames[label] = (duplicateNames[label] ?: 0) + 1
            choices.add(device)
        }
        // Active phone first, then most recently used, then by name and address.
        Collections.sort(choices) { left, right ->
            var result = (if (right!!.address == activeAddress) 1 else 0) -
                (if (left!!.address == activeAddress) 1 else 0)
            // Sorts by most recent use first, so a time of 200 sorts before 100 and never-seen
            // devices (0) come last.
            if (result == 0) result = lastSeen[right]!!.compareTo(lastSeen[left]!!)
            if (result == 0) result =
                names[left]!!.compareTo(names[right]!!, ignoreCase = true)
            // The address is the final tie-breaker, which keeps equal names in a stable order.
            if (result == 0) left.address.compareTo(right.address) else result
        }
        // Suppresses per-add notifications so the list updates once at the end.
        rows.setNotifyOnChange(false)
        rows.clear()
        choices.forEach { device ->
            val address = device!!.address
            var label = names[device]!!
            // Two phones both named "iPhone" become "iPhone (address)" each, so they can be told
            // apart.
            if ((duplicateNames[label] ?: 0) > 1) label = "$label ($address)"
            // A row gets at most one tag, and projecting takes precedence over last connected.
            if (address == activeAddress) label += " \u00b7 ${labels[1]}"
            else if (address == lastSuccessful) label += " \u00b7 ${labels[2]}"
            rows.add(label)
        }
        if (!allPaired) {
            // Added after sorting so the all-paired entry always stays last.
            choices.add(null)
            rows.add(labels[0])
        }
        rows.notifyDataSetChanged()
    }

    companion object {
        private val CHOOSE = R.string.choose_iphone
        private val SWITCH = R.string.switch_iphone
        private val CONNECTING = R.string.switching_iphone
        private val PAIR_FIRST = R.string.enable_the_car_s_bluetooth_and_pair_your_iphone_first
        private val OPEN_BLUETOOTH = R.string.open_bluetooth
        private val CANCEL = R.string.cancel
        private const val ADDRESS = "phone_address"
        private const val EXPLICIT_ADDRESS = "explicit_phone_address"
        private const val LAST_SUCCESSFUL = "last_successful_address"
        /**
         * Keyed weakly by controller, so a Peer disappears with its controller. It is read and
         * written only inside the synchronized companion methods.
         */
        private val peers = WeakHashMap<CarPlayController, Peer>()
        private val main = Handler(Looper.getMainLooper())
        /**
         * Holds only the most recently shown picker, weakly, for refreshOpenPicker.
         */
        private var openPicker = WeakReference<PhonePicker?>(null)

        private class Peer(
            val generation: Int,
            val address: String,
            val name: String,
        ) {
            // Set on the first frame of an active session, and activeAddress requires it to be
            // present.
            var session = WeakReference<AirPlaySession?>(null)
        }

        @JvmStatic
        fun choose(activity: DiPlayActivity) = show(activity, switching = false, allPaired = false)

        @JvmStatic
        fun chooseIfBonded(activity: DiPlayActivity): Boolean {
            // Shows nothing and returns false when Bluetooth is off, permission is missing or no
            // device is bonded.
            if (bonded(activity).isNullOrEmpty()) return false
            choose(activity)
            return true
        }

        @JvmStatic
        fun switchPhone(activity: DiPlayActivity) {
            // Falls back to choosePhone when only vendor Bluetooth is used or the bonded list is
            // unavailable.
            if (activity.vendorBluetoothOnly() || bonded(activity) == null) {
                activity.choosePhone()
            } else show(activity, switching = true, allPaired = false)
        }

        @JvmStatic
        fun bonded(context: Context): List<BluetoothDevice>? = try {
            context.bluetoothAdapterCompat()
                ?.takeIf { it.isEnabled }
                ?.let { ArrayList(it.bondedDevices) }
        } catch (_: SecurityException) {
            null // Bluetooth permission missing.
        }

        private fun show(activity: DiPlayActivity, switching: Boolean, allPaired: Boolean) {
            // A finishing activity gets no picker and openPicker keeps its previous value.
            if (!activity.isFinishing) {
                openPicker = WeakReference(PhonePicker(activity, switching, allPaired))
            }
        }

        private fun preferences(context: Context) =
            context.getSharedPreferences("diplay", Context.MODE_PRIVATE)

        private fun history(context: Context) =
            context.getSharedPreferences("carup_wireless_phone_history", Context.MODE_PRIVATE)

        private fun select(activity: DiPlayActivity, device: BluetoothDevice) {
            // Rechecks bonding at tap time, since the phone may have been unpaired while the
            // dialog was open.
            if (bonded(activity)?.contains(device) != true) {
                activity.toast(activity.getString(PAIR_FIRST))
                return
            }
            val address = device.address
            val name = name(history(activity), device)
            // ADDRESS and EXPLICIT_ADDRESS get the same value, which is what selectedAddress
            // checks for.
            preferences(activity).edit()
                .putString(ADDRESS, address)
                .putString("phone_name", name)
                .putString(EXPLICIT_ADDRESS, address)
                .apply()
            activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                .edit().putBoolean("wireless_enabled", true).apply()
            activity.pendingWireless = false
            activity.pairing?.stop()
            activity.render()
            // Choosing the phone that is already projecting only saves the choice, without a toast
            // or a reconnect.
            if (address != activeAddress()) {
                activity.toast(activity.getString(CONNECTING, name))
                activity.connect(true, false)
            }
        }

        private fun selectedAddress(context: Context): String? {
            val preferences = preferences(context)
            val explicit = preferences.getString(EXPLICIT_ADDRESS, null)
            // The explicit choice counts only while ADDRESS still equals it, and otherwise this
            // returns null.
            return explicit?.takeIf { it == preferences.getString(ADDRESS, null) }
        }

        @JvmStatic
        fun isExplicitSelection(context: Context, address: String?) =
            address != null && address == selectedAddress(context)

        @JvmStatic
        fun hasBondedExplicitSelection(context: Context): Boolean {
            val selected = selectedAddress(context) ?: return false
            // A missing or unavailable bonded list counts as not bonded.
            return bonded(context)?.any { it.address == selected } == true
        }

        /** True when an explicit selection exists and names a different device. */
        @JvmStatic
        fun blocksAutoPairing(context: Context, device: BluetoothDevice): Boolean {
            // Without a valid explicit selection nothing is blocked.
            val selected = selectedAddress(context) ?: return false
            return selected != device.address
        }

        private fun name(preferences: SharedPreferences, device: BluetoothDevice): String {
            var name: String? = try {
                device.name
            } catch (_: SecurityException) {
                null // Name unavailable without Bluetooth permission.
            }
            // A blank or unreadable device name falls back to the remembered name, and then to the
            // address.
            if (name.isNullOrBlank()) {
                val address = device.address
                name = preferences.getString("name:$address", address)
            }
            // Non-null because the fallback lookup defaults to the address.
            return name!!
        }

        /** Remembers the phone behind the given wireless run. */
        @JvmStatic
        @Synchronized
        fun rememberBootstrapPeer(
            controller: CarPlayController,
            generation: Int,
            device: BluetoothDevice,
        ) {
            // Stale runs are ignored, and a newer run replaces the controller's previous Peer.
            if (controller.isStaleWirelessRun(generation)) return
            val address = device.address
            peers[controller] = Peer(
                generation = generation,
                address = address,
                name = name(history(controller.appContext), device),
            )
            HotspotRetry.notePeer(controller, generation, address)
        }

        @JvmStatic
        @Synchronized
        fun recordFirstFrame(
            controller: CarPlayController,
            generation: Int,
            session: AirPlaySession,
        ) {
            val peer = peers[controller] ?: return
            // Records once per session, and only for the current run's generation while that
            // session is the controller's active, unclosed one.
            if (
                peer.generation != generation ||
                peer.session.get() === session ||
                controller.isStaleWirelessRun(generation) ||
                controller.activeSession !== session ||
                session.closed.get()
            ) return
            // The first frame of the active session marks the phone as last successful.
            peer.session = WeakReference(session)
            WirelessHistory.remember(controller, peer.address)
            // The saved time drives refresh's ordering and filtering, and the saved name serves as
            // a fallback label later.
            history(controller.appContext).edit()
                .putString(LAST_SUCCESSFUL, peer.address)
                .putString("name:${peer.address}", peer.name)
                .putLong("time:${peer.address}", System.currentTimeMillis())
                .apply()
            refreshOpenPicker()
        }

        @JvmStatic
        fun refreshOpenPicker() {
            // Callable from any thread, because the refresh runs on the main looper and only if
            // the dialog is still showing.
            main.post {
                openPicker.get()?.takeIf { it.dialog.isShowing }?.refresh()
            }
        }

        @Synchronized
        private fun activeAddress(): String? {
            val controller = CarPlayBackgroundSession.controller ?: return null
            val peer = peers[controller] ?: return null
            // Returns null for a stale run, a run with no first frame yet, or a session that was
            // replaced or closed.
            if (controller.isStaleWirelessRun(peer.generation)) return null
            val session = peer.session.get() ?: return null
            return peer.address.takeIf { controller.activeSession === session && !session.closed.get() }
        }

        /**
         * The array order must match the labels indexes used above, and unlisted languages get
         * English.
         */
        private fun pickerLabels(context: Context): Array<String> =
            when (context.getResources().getConfiguration().locale.language) {
                "zh" -> arrayOf("从已配对手机选择", "正在投屏", "上次连接")
                "ar" -> arrayOf("اختر من الهواتف المقترنة", "يعرض الآن", "آخر اتصال")
                "es" -> arrayOf("Elegir entre los teléfonos emparejados", "En proyección", "Última conexión")
                "ru" -> arrayOf("Выбрать сопряжённый телефон", "Идёт трансляция", "Последнее подключение")
                else -> arrayOf("Choose from paired phones", "Projecting", "Last connected")
            }
    }
}
