package com.evvelin.xcertplay.compat

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Distinguishes "BT is off" from "this ROM strips the AOSP Bluetooth stack".
 *
 * The headline entry [classify] makes the call; [signals] summarises the
 * inputs it looks at.
 */
object BluetoothStackSupport {

    /**
     * Reads the system property `ro.btstack` via reflected
     * `SystemProperties.get`. Returns null when the value is unset, blank
     * or cannot be read.
     */
    fun systemProperty(): String? {
        val value = runCatching {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getMethod("get", String::class.java)
            val raw = get.invoke(null, "ro.btstack") as? String
            raw.takeUnless { it.isNullOrBlank() }
        }.getOrNull()
        return value
    }

    /**
     * Settings.Global (API 17+) / Secure "bluetooth_on" value, when it exists.
     * Returning null is the "no opinion" case: the key is missing or the
     * read failed.
     */
    fun systemSwitchOn(context: Context): Boolean? {
        val value = runCatching {
            val resolver = context.contentResolver
            if (RealApi.SDK_INT >= 17) {
                Settings.Global.getInt(resolver, "bluetooth_on", -1)
            } else {
                @Suppress("DEPRECATION")
                Settings.Secure.getInt(resolver, "bluetooth_on", -1)
            }
        }.getOrNull() ?: return null
        // Any negative value, including the -1 default for a missing key, gives null; 0 or any
        // value other than 1 reads as off.
        return when {
            value < 0 -> null // -1, key not present
            value == 1 -> true  // 1 = on
            else -> false
        }
    }

    /**
     * Whether the `com.android.bluetooth` package is installed. Null when
     * the lookup fails for any reason other than the package being missing.
     */
    fun aospStackInstalled(context: Context): Boolean? = runCatching {
        // Only the not-found exception proves absence; any other failure gives null.
        context.packageManager.getPackageInfo("com.android.bluetooth", 0)
    }.fold(
        onSuccess = { true },
        onFailure = { if (it is PackageManager.NameNotFoundException) false else null },
    )

    /**
     * Classify whether the host has a real AOSP Bluetooth stack:
     *
     * 1. Adapter already enabled → ENABLED.
     * 2. Below API 30: AOSP package missing and the adapter reports no real
     *    address → VENDOR_NO_AOSP.
     * 3. `ro.btstack` names a non-bluedroid stack, the adapter reports no
     *    real address and `bluetooth_on` is on → VENDOR_NO_AOSP.
     * 4. Otherwise: ABSENT without an adapter, else OFF.
     */
    fun classify(
        context: Context,
        adapter: BluetoothAdapter? = runCatching { bluetoothAdapterCompat(context) }.getOrNull(),
    ): BluetoothStack {
        // Null when there is no adapter or the read throws; only an explicit true returns ENABLED.
        val enabled = adapter?.let { runCatching { it.isEnabled }.getOrNull() }
        val id = adapter?.let { runCatching { it.address }.getOrNull() }
        // An address that is null, blank or the fixed placeholder "02:00:00:00:00:00", which
        // Android reports when the real MAC is withheld, counts as no real address.
        val sentinel = id.isNullOrBlank() || id == "02:00:00:00:00:00"

        val btstack = systemProperty()
        val systemOn = systemSwitchOn(context)
        // From API 30 this stays null, so case 2 can never fire there.
        val aosp = if (RealApi.SDK_INT < 30) aospStackInstalled(context) else null

        // Case 1 — adapter is on.
        if (enabled == true) return BluetoothStack.ENABLED

        // Case 2 — confirmed missing AOSP package. Only checked below API 30.
        if (aosp == false && sentinel) return BluetoothStack.VENDOR_NO_AOSP

        // Case 3 — ro.btstack reports a vendor stack and the MAC sentinel
        // confirms no functional adapter.
        if (!btstack.isNullOrBlank() &&
            !btstack.equals("bluedroid", ignoreCase = true) &&
            sentinel
        ) {
            // A null or false switch falls through to OFF or ABSENT, so all three conditions must
            // hold.
            if (systemOn == true) return BluetoothStack.VENDOR_NO_AOSP
        }

        // Case 4 — plain off, or no adapter at all.
        return if (adapter == null) BluetoothStack.ABSENT else BluetoothStack.OFF
    }

    /** One-line summary of the stack signals. */
    fun signals(context: Context): String {
        // Same API 30 cutoff as classify, so aosp-stack reads "unknown" from API 30 on.
        val aosp = if (RealApi.SDK_INT >= 30) null else aospStackInstalled(context)
        val btstack = systemProperty()
        val switch = systemSwitchOn(context)
        val switchLabel = when (switch) {
            true -> "on"
            false -> "off"
            null -> "unknown"
        }
        // Example at API 30 with the property unset and the switch on: "ro.btstack=unset
        // aosp-stack=unknown car-switch=on".
        return "ro.btstack=${btstack ?: "unset"} aosp-stack=${aosp.solvedSource()} car-switch=$switchLabel"
    }

    private fun Boolean?.solvedSource(): String = when (this) {
        true -> "installed"
        false -> "missing"
        null -> "unknown"
    }
}
