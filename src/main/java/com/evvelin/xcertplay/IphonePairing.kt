/*
 * Runs an interactive picker for an iPhone. start() registers a receiver for discovery, bond-state
 * and discovery-finished broadcasts, then opens a list dialog that merges bonded candidates with
 * devices found during discovery. Tapping an entry either completes at once for a bonded device or
 * starts bonding and shows a progress dialog until a bond-state broadcast for that address
 * arrives. complete() checks the device again, then calls stop() before onPaired, and stop() runs
 * its teardown only once, on its first call. The companion's classification helpers are shared
 * with BondWatchReceiver.
 */
package com.evvelin.xcertplay

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.carup.car.R
import com.evvelin.xcertplay.compat.RealApi
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Lets the user pick an iPhone from the bonded and the newly discovered devices,
 * bonds it if needed, and hands it to [onPaired].
 */
class IphonePairing(
    private val activity: DiPlayActivity,
    private val adapter: BluetoothAdapter,
    private val onPaired: (BluetoothDevice) -> Unit,
) {
    /** How sure the advertised UUIDs and the name make us that a device is an iPhone. */
    enum class Kind { IPHONE, NOT_IPHONE, /** No services read yet, so no verdict either way. */ UNKNOWN }

    /**
     * Stateless checks on a BluetoothDevice, usable without a pairing session.
     */
    companion object {
        /** Apple's service UUID for the iAP2 protocol. */
        val IAP2_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")

        /** The same UUID with its 16 bytes in reverse order. */
        private val IAP2_UUID_REVERSED: UUID = run {
            // ByteBuffer writes big-endian, so this is the UUID's canonical 16-byte form.
            val bytes = ByteBuffer.allocate(16).apply {
                putLong(IAP2_UUID.mostSignificantBits)
                putLong(IAP2_UUID.leastSignificantBits)
            }.array()
            val reversed = ByteBuffer.wrap(bytes.reversedArray())
            // Kotlin evaluates the arguments left to right, so the first read of reversed.long
            // becomes the most significant half of the reversed UUID.
            UUID(reversed.long, reversed.long)
        }

        private const val DEVICE_CLASS_PHONE = 0x200

        /** A name containing "iPhone", or a phone-class major device class. */
        fun isPhone(device: BluetoothDevice): Boolean {
            // A read that throws, for example a SecurityException without Bluetooth permission,
            // counts as no class or an empty name, so that test comes out false.
            val major = runCatching { device.bluetoothClass?.majorDeviceClass }.getOrNull()
            val name = runCatching { device.name }.getOrNull().orEmpty()
            // For example, a device named "My IPHONE" with no class read still counts as a phone.
            return major == DEVICE_CLASS_PHONE || name.contains("iphone", ignoreCase = true)
        }

        /**
         * An iAP2 service or an iPhone name means [Kind.IPHONE]; services read
         * without iAP2 mean [Kind.NOT_IPHONE]; no services read at all means
         * [Kind.UNKNOWN].
         */
        fun kind(device: BluetoothDevice): Kind {
            // A failed or uncached read leaves this null, which leads to UNKNOWN unless the name
            // decides.
            val uuids = runCatching { device.uuids }.getOrNull()
            if (uuids != null) {
                // Both byte orders are accepted, so a stack that reports the UUID with its bytes
                // reversed still matches.
                if (uuids.any { it.uuid == IAP2_UUID || it.uuid == IAP2_UUID_REVERSED }) return Kind.IPHONE
            }
            // The name check runs before the NOT_IPHONE test, so a device named iPhone whose
            // services lack iAP2 is still IPHONE.
            if (runCatching { device.name }.getOrNull().orEmpty().contains("iphone", ignoreCase = true)) return Kind.IPHONE
            // Services were read and none of them is iAP2.
            if (uuids != null && uuids.isNotEmpty()) return Kind.NOT_IPHONE
            return Kind.UNKNOWN
        }

        /** Not ruled out, and either phone-like or a confirmed iPhone. */
        fun isCandidate(device: BluetoothDevice): Boolean = kind(device) != Kind.NOT_IPHONE && (isPhone(device) || kind(device) == Kind.IPHONE)
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Discovered candidates keyed by address in first-seen order; nothing here clears it, so
     * entries survive "search again" and list rebuilds.
     */
    private val found = LinkedHashMap<String, BluetoothDevice>()
    /**
     * Label adapter of the list dialog currently open, replaced by each showList call; null until
     * the first one.
     */
    private var items: ArrayAdapter<String>? = null
    private var listDialog: AlertDialog? = null
    private var progressDialog: AlertDialog? = null
    private var hint: TextView? = null

    /** Devices currently shown, in the same order as `items`. */
    private var shown: List<BluetoothDevice> = emptyList()

    /**
     * Address whose bond was started from the list; set while the progress dialog waits. It
     * filters bond broadcasts and keeps the discovery-finished hint from changing.
     */
    private var pairingAddress: String? = null
    /**
     * Set once by stop(); afterwards showList and complete do nothing.
     */
    private var finished = false
    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                    if (!isCandidate(device)) return
                    // put returns the old value, so only the first sighting of an address
                    // refreshes the list; later sightings just replace the stored device.
                    if (found.put(device.address, device) == null) refreshList()
                }

                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                    if (device.address != pairingAddress) return
                    // BOND_BONDING and other states fall through with no action, so the progress
                    // dialog stays up.
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                        BluetoothDevice.BOND_BONDED -> complete(device)
                        BluetoothDevice.BOND_NONE -> {
                            pairingAddress = null
                            progressDialog?.dismiss()
                            Toast.makeText(activity, R.string.pair_failed, Toast.LENGTH_LONG).show()
                            // The list was dismissed when bonding began, so this builds a fresh
                            // dialog and restarts discovery.
                            showList()
                        }
                    }
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    if (!finished && pairingAddress == null) {
                        // When discovery ends with an empty list the hint says nothing was found;
                        // otherwise it goes back to the searching text.
                        hint?.setText(activity.getString(if (shown.isEmpty()) R.string.pair_none_found else R.string.pair_searching_hint))
                    }
                }
            }
        }
    }

    fun start() {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // On SDK 33 and above the receiver is registered as not exported, so only system or
        // own-app broadcasts reach it.
        if (RealApi.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) else activity.registerReceiver(receiver, filter)
        receiverRegistered = true
        // The receiver is registered before showList starts discovery, so early ACTION_FOUND
        // broadcasts are not missed.
        showList()
    }

    private fun showList() {
        if (finished || activity.isFinishing) return
        val dim = activity.resources.displayMetrics.density
        // Converts 20 dp to pixels; at density 2.0 the side padding is 40 px and the top padding
        // 20 px.
        val pad = (20 * dim).toInt()
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        hint = TextView(activity).apply {
            setText(activity.getString(R.string.pair_searching_hint))
            textSize = 15f
        }
        container.addView(hint)

        val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, ArrayList<String>())
        items = adapter
        val list = ListView(activity).apply {
            this.adapter = adapter
            setOnItemClickListener { _, _, position, _ -> onDeviceClicked(position) }
        }
        container.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (280 * dim).toInt()))

        // Both Cancel and a back-press cancel call stop(), which ends the flow without calling
        // onPaired.
        listDialog = Appearance.dialog(activity)
            .setTitle(R.string.pair_choose_iphone_title)
            .setView(container)
            .setNeutralButton(R.string.pair_search_again, null)
            .setNegativeButton(android.R.string.cancel) { _, _ -> stop() }
            .setOnCancelListener { stop() }
            .create()
        listDialog?.show()
        listDialog?.let(Appearance::followAppDirection)
        // Replaces the default handler so the dialog stays open while searching again.
        listDialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { discover() }
        // Bonded candidates appear at once; discovered ones are added as ACTION_FOUND arrives.
        refreshList()
        discover()
    }

    /** Bonded candidates plus the ones found nearby that aren't bonded, iPhones first. */
    private fun refreshList() {
        // If reading the bonded set fails, only discovered devices are listed.
        val bonded = runCatching { adapter.bondedDevices?.filter { isCandidate(it) } }.getOrNull().orEmpty()
        val bondedAddresses = bonded.map { it.address }.toSet()
        val discovered = found.values.filter { it.address !in bondedAddresses }
        // false sorts before true and sortedBy keeps ties in order, so for [phone A, iPhone B,
        // phone C] the result is [B, A, C].
        val deviceList = (bonded + discovered).sortedBy { kind(it) != Kind.IPHONE }
        // shown is updated even when no adapter exists yet, keeping click positions in line with
        // the labels built below.
        shown = deviceList

        val paired = activity.getString(R.string.pair_paired_suffix)
        val adapter = items ?: return
        adapter.clear()
        for (device in deviceList) {
            // Devices without a readable or non-blank name are labelled by their address.
            val labelName = runCatching { device.name }.getOrNull()?.takeIf { it.isNotBlank() } ?: device.address
            val alreadyPaired = device.bondState == BluetoothDevice.BOND_BONDED
            adapter.add(if (alreadyPaired) "$labelName · $paired" else labelName)
        }
        adapter.notifyDataSetChanged()
    }

    private fun discover() {
        runCatching {
            // A running search is cancelled first so "search again" restarts it; any failure is
            // swallowed and only the hint changes.
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            adapter.startDiscovery()
        }
        hint?.setText(activity.getString(R.string.pair_searching_hint))
    }

    @SuppressLint("MissingPermission")
    private fun onDeviceClicked(position: Int) {
        val device = shown.getOrNull(position) ?: return
        // UNKNOWN devices may be picked; they are checked again in complete() once bonded.
        if (kind(device) == Kind.NOT_IPHONE) {
            Toast.makeText(activity, R.string.pair_not_iphone, Toast.LENGTH_LONG).show()
            return
        }

        runCatching { adapter.cancelDiscovery() }
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            complete(device)
            return
        }

        pairingAddress = device.address
        val started = runCatching {
            // createBond is public from SDK 19; older releases reach the same method by
            // reflection. A false result or an exception counts as not started.
            if (RealApi.SDK_INT >= 19) {
                device.createBond()
            } else {
                val method = BluetoothDevice::class.java.getMethod("createBond")
                method.invoke(device) as Boolean
            }
        }.getOrDefault(false)

        if (!started) {
            pairingAddress = null
            Toast.makeText(activity, R.string.pair_failed, Toast.LENGTH_LONG).show()
            return
        }
        // The cancel listener is cleared first so closing the list no longer leads to stop() while
        // bonding runs.
        listDialog?.setOnCancelListener(null)
        listDialog?.dismiss()
        // Not cancelable: only its Cancel button (via stop) or a bond-state broadcast for
        // pairingAddress closes it.
        progressDialog = Appearance.dialog(activity)
            .setTitle(R.string.pair_in_progress_title)
            .setMessage(R.string.pair_in_progress_message)
            .setNegativeButton(android.R.string.cancel) { _, _ -> stop() }
            .setCancelable(false)
            .show()
    }

    /**
     * Reached from a tap on an already bonded device or from BOND_BONDED for pairingAddress.
     */
    private fun complete(device: BluetoothDevice) {
        if (finished) return
        // A bonded device that now reads as not an iPhone is refused and the list comes back.
        if (kind(device) == Kind.NOT_IPHONE) {
            pairingAddress = null
            progressDialog?.dismiss()
            Toast.makeText(activity, R.string.pair_not_iphone, Toast.LENGTH_LONG).show()
            // After a tap on a bonded entry the list is still open; after bonding it was
            // dismissed, so it is rebuilt.
            if (listDialog?.isShowing != true) showList()
            return
        }
        // stop() runs first so dialogs are closed, the receiver is unregistered and finished
        // blocks any second completion before onPaired runs.
        stop()
        onPaired(device)
    }

    /**
     * Later calls return at once, so cancel handlers and complete() may all call it safely.
     */
    fun stop() {
        if (finished) return
        finished = true
        handler.removeCallbacksAndMessages(null)
        runCatching { adapter.cancelDiscovery() }
        if (receiverRegistered) runCatching { activity.unregisterReceiver(receiver) }
        receiverRegistered = false
        listDialog?.setOnCancelListener(null)
        listDialog?.dismiss()
        progressDialog?.dismiss()
    }
}
