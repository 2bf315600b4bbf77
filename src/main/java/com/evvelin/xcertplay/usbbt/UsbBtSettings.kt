/*
 * Keeps the USB Bluetooth dongle settings in one private SharedPreferences file, which every
 * accessor reaches through prefs using the application context when there is one. Reads supply
 * their own defaults: the feature is on unless stored off, force claim needs the armed flag with
 * no disarm flag, and the last controller is null until an address is stored. name fills in a
 * CarUp- default from the hotspot suffix, and it rewrites an exact RenbeDor-<suffix> default to
 * the CarUp- form the first time it reads it.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.content.SharedPreferences
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import java.util.Locale

object UsbBtSettings {

    /** The controller last seen in the dongle: its address, LMP version and manufacturer id. */
    data class LastController(val address: String, val lmpVersion: Int?, val manufacturer: Int?)

    val CORE_VERSIONS = listOf(
        "1.0b", "1.1", "1.2", "2.0", "2.1", "3.0",
        "4.0", "4.1", "4.2", "5.0", "5.1", "5.2",
        "5.3", "5.4", "6.0"
    )

    val MAKERS = mapOf(
        2 to "Intel",
        10 to "CSR",
        13 to "Texas Instruments",
        15 to "Broadcom",
        29 to "Qualcomm",
        70 to "MediaTek",
        93 to "Realtek",
        305 to "Cypress",
        1521 to "Barrot"
    )

    @JvmStatic
    fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context)
            .getSharedPreferences("free_auto_usb_bt_settings", Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean("enabled", true)

    fun forceClaimArmed(context: Context): Boolean =
        prefs(context).run {
            /**
             * A stored disarm flag overrides the armed flag, so both must be read together.
             */
            getBoolean("force_claim_armed", false) && !getBoolean("force_claim_disarmed", false)
        }

    fun lastController(context: Context): LastController? =
        prefs(context).run {
            val address = getString("controller_address", null) ?: return@run null
            // -1 marks a missing value, and any other negative stored number also becomes null.
            val lmp = getInt("controller_lmp", -1).takeIf { it >= 0 }
            val manufacturer = getInt("controller_manufacturer", -1).takeIf { it >= 0 }
            LastController(address, lmp, manufacturer)
        }

    /**
     * For "aa:bb:cc:dd:ee:ff" the result is "AA:BB:CC:••:••:FF", which keeps the first three parts
     * and the last one.
     */
    fun maskedAddress(address: String): String {
        val parts = address.uppercase(Locale.ROOT).split(':')
        // Input without exactly six colon-separated parts comes back as it was given, without
        // uppercasing.
        if (parts.size != 6) return address
        return (parts.take(3) + listOf("••", "••") + listOf(parts.last())).joinToString(separator = ":")
    }

    fun setEnabled(context: Context, value: Boolean) {
        // commit writes synchronously, unlike the apply used when name migrates.
        prefs(context).edit().putBoolean("enabled", value).commit()
    }

    fun name(context: Context): String {
        val preferences = prefs(context)
        val existing = preferences.getString("name", null)
        // A blank stored name counts as unset and falls through to the default, which is not
        // saved.
        if (!existing.isNullOrBlank()) {
            // Only the exact default for the current suffix moves to CarUp-; other RenbeDor- names
            // stay.
            if (existing.startsWith("RenbeDor-")) {
                val suffix = RenbeDorHotspotName.suffix(context)
                // With suffix "AB12", "RenbeDor-AB12" is saved and returned as "CarUp-AB12", while
                // "RenbeDor-Car" is kept.
                if ("RenbeDor-$suffix" == existing) {
                    val migrated = "CarUp-$suffix"
                    preferences.edit()
                        .putString("name", migrated)
                        .apply()
                    return migrated
                }
            }
            return existing
        }
        // The default is rebuilt on each call and is never written to preferences.
        return "CarUp-${RenbeDorHotspotName.suffix(context)}"
    }

}
