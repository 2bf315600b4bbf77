/*
 * Keeps link-key records and one confirmed P2P configuration in a single SharedPreferences file.
 * Entries keyed by address count only when LinkKeyRecord.decode accepts their value, so unreadable
 * values are ignored by count and addresses. read parses the confirmed string into a Record, and
 * forget removes it only if it still matches that record.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.content.SharedPreferences

import androidx.core.util.ObjectsCompat

import com.evvelin.xcertplay.network.P2pConfigurationMemory
import com.evvelin.xcertplay.network.P2pCreationMode
import com.evvelin.xcertplay.network.P2pCreationRequest

import java.util.UUID

class PreferencesLinkKeyStore(
    val prefs: SharedPreferences
) {
    /**
     * Backend 2 opens a separate file from the given context; any other value opens the link-key
     * file, from the application context when there is one.
     */
    constructor(context: Context, backend: Int) : this(
        when (backend) {
            2 -> context.getSharedPreferences(BIRTH_PREFS, Context.MODE_PRIVATE)
            else -> (context.applicationContext ?: context)
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    )

    /**
     * Values that are not strings or fail to decode are not counted.
     */
    fun count(): Int = prefs.all.values.count { LinkKeyRecord.decode(it as? String) != null }

    fun addresses(): ArrayList<BdAddr> = prefs.all
        .filter { (_, value) -> LinkKeyRecord.decode(value as? String) != null }
        .mapNotNullTo(ArrayList()) { (key, _) ->
            val hex = key.replace(":", "")
            // After colons are stripped, the key must be exactly 12 hex digits, e.g.
            // "00:11:22:33:44:55" becomes 0x001122334455; any other key is dropped.
            if (hex.length != 12 || hex.any { Character.digit(it, 16) < 0 }) null else BdAddr(hex.toLong(16))
        }

    /** Forgets the phone at [addr]: its link key is dropped, so it has to pair again. */
    fun forgetDevice(addr: BdAddr): Boolean = prefs.edit().remove(addr.key()).commit()

    /** The phones paired with the receiver, read again from the store. */
    fun userBonds(): List<BdAddr> = addresses()

    fun get(addr: BdAddr): LinkKeyRecord? = LinkKeyRecord.decode(prefs.getString(addr.key(), null))

    fun forget(record: P2pConfigurationMemory.Record): Boolean = runCatching {
        synchronized(prefs) {
            // Compare-and-remove under the prefs monitor: a newer confirmed value is left in
            // place, and any exception gives false.
            prefs.getString(CONFIRMED_KEY, null) == record.encoded &&
                prefs.edit().remove(CONFIRMED_KEY).commit()
        }
    }.getOrDefault(false)

    /**
     * Null until a "mode" key exists; speaker defaults to false.
     */
    fun load(): Pair<Int, Boolean>? =
        if (prefs.contains("mode")) prefs.getInt("mode", 0) to prefs.getBoolean("speaker", false) else null

    fun read(): P2pConfigurationMemory.Record? {
        return try {
            val raw = prefs.getString(CONFIRMED_KEY, null) ?: return null
            val parts = raw.split('|')
            // Field 0 is the kind, 1 an int frequency, 2 must map through
            // wifiFrequencyMhzToChannel, 3 an int and 4 a UUID.
            if (parts.size != 5) return null

            val frequency = parts[1].toInt()
            // "system" is accepted only with frequency 0; an unknown kind or a null request
            // rejects the record.
            val request = when (parts[0]) {
                "system" -> if (frequency == 0) P2pCreationRequest(P2pCreationMode.SYSTEM_DEFAULT, null) else null
                "frequency" -> ObjectsCompat.rememberedFrequency(frequency)
                else -> null
            } ?: return null
            if (ObjectsCompat.wifiFrequencyMhzToChannel(parts[2].toInt()) == null) return null
            // Parsed only to validate it; a malformed UUID throws and the record is rejected.
            UUID.fromString(parts[4])

            P2pConfigurationMemory.Record(
                raw,
                request,
                parts[3].toInt().takeIf { it > 0 }
            )
        } catch (e: Throwable) {
            // Any parse failure, such as a bad number, yields null instead of propagating.
            null
        }
    }

    private companion object {
        const val PREFS = "free_auto_usb_bt_link_keys"
        const val BIRTH_PREFS = "carplay_wifi_p2p_success"
        const val CONFIRMED_KEY = "confirmed"
    }
}

/** The USB Bluetooth receiver's store of paired phones (the link keys that the host uses). */
fun Context.usbBluetoothAttach(): PreferencesLinkKeyStore = PreferencesLinkKeyStore(this, 0)
