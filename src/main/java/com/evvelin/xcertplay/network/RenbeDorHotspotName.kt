package com.evvelin.xcertplay.network

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiConfiguration
import java.security.SecureRandom

/**
 * This install's hotspot name ("RenbeDor-" plus a suffix kept for the install) and password, and
 * the person's pending request for a new password (「换一个密码」).
 */
object RenbeDorHotspotName {

    private const val PREFIX = "RenbeDor-"

    /** No 0/O or 1/I/l, so a password read off the screen is typed correctly. */
    private const val PASSWORD_ALPHABET = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private const val SUFFIX_ALPHABET = "0123456789ABCDEF"

    private val random = SecureRandom()

    private fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences("renbedor_hotspot_name", Context.MODE_PRIVATE)

    /** Four characters made once for this install and kept, e.g. "3F0A". */
    @Synchronized
    fun suffix(context: Context): String {
        val preferences = prefs(context)
        preferences.getString("suffix", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val made = (1..4).map { SUFFIX_ALPHABET[random.nextInt(SUFFIX_ALPHABET.length)] }.joinToString("")
        preferences.edit().putString("suffix", made).commit()
        return made
    }

    /** The name this install gives the hotspot; the current SSID does not change it. */
    fun name(context: Context, current: String?): String = PREFIX + suffix(context)

    fun chosenName(context: Context): String = name(context, null)

    /** This install's hotspot password, made once and kept. */
    @Synchronized
    fun password(context: Context): String {
        val preferences = prefs(context)
        preferences.getString("password", null)?.takeIf { it.isNotEmpty() }?.let { return it }
        val made = generatePassword()
        preferences.edit().putString("password", made).commit()
        return made
    }

    fun chosenPassword(context: Context): String = password(context)

    /** 12 characters: within the 8..63 a WPA2 passphrase allows. */
    fun generatePassword(): String =
        (1..12).map { PASSWORD_ALPHABET[random.nextInt(PASSWORD_ALPHABET.length)] }.joinToString("")

    fun passwordRenewalPending(context: Context): Boolean = prefs(context).getBoolean("renewal_pending", false)

    fun consumePasswordRenewal(context: Context) {
        prefs(context).edit().remove("renewal_pending").commit()
    }

    /**
     * Clears a pending renewal only when [configuration] already holds this install's password;
     * returns whether it did.
     */
    fun consumeRenewalIfApplied(context: Context, configuration: WifiConfiguration?): Boolean {
        if (!passwordRenewalPending(context) || configuration == null) return false
        if (unquoted(configuration.preSharedKey) != password(context)) return false
        consumePasswordRenewal(context)
        return true
    }

    /** How the current name stands against [target], for the log lines. */
    fun classify(ssid: String?, target: String): String {
        val name = unquoted(ssid)
        return when {
            name == null -> "unreadable"
            name == target -> "already this install's"
            name.startsWith(PREFIX) -> "another install's RenbeDor-…"
            else -> "not a RenbeDor-… name"
        }
    }

    /** True when the name differs from [target], or a renewal is asked and the password differs. */
    fun needsChange(configuration: WifiConfiguration, target: String, password: String, renewal: Boolean): Boolean =
        unquoted(configuration.SSID) != target || (renewal && unquoted(configuration.preSharedKey) != password)

    /** Sets name and password in place, each written in the quoting its current value uses. */
    fun withNameAndPassword(configuration: WifiConfiguration, target: String, password: String): WifiConfiguration {
        configuration.SSID = ssidValue(configuration.SSID, target)
        configuration.preSharedKey = ssidValue(configuration.preSharedKey, password)
        return configuration
    }

    /** [target], quoted only when [current] is quoted. */
    fun ssidValue(current: String?, target: String): String =
        if (current != null && current.length >= 2 && current.startsWith("\"") && current.endsWith("\"")) {
            "\"" + target + "\""
        } else {
            target
        }

    fun unquoted(value: String?): String? = value?.removeSurrounding("\"")
}
