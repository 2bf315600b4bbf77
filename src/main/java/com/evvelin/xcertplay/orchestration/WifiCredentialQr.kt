/*
 * Builds Wi-Fi QR payload strings, makes a short fingerprint for logging credentials without their
 * text, and records which activity holds window focus. payload runs the SSID and password through
 * escape before adding them. focusChanged updates the three shared volatile fields while holding a
 * lock on the object, where owner 0 means no focus holder.
 */
package com.evvelin.xcertplay.orchestration

import androidx.activity.ComponentActivity

object WifiCredentialQr {

    enum class Security { NOPASS, WPA, WEP }

    @Volatile
    var owner = 0

    @Volatile
    var focusedSinceNanos = 0L

    @Volatile
    var lostAtNanos = 0L

    fun escape(value: String): String = buildString(value.length + 4) {
        // Puts a backslash before backslash, semicolon, comma, colon and double quote, so "a;b"
        // becomes "a\;b".
        for (ch in value) if (ch == '\\' || ch == ';' || ch == ',' || ch == ':' || ch == '"') append('\\').append(ch) else append(ch)
    }

    /** FNV-1a hash of ssid and password; only the lengths and a short hash prefix are exposed. */
    fun fingerprint(ssid: String, password: String): String {
        // The NUL separator keeps ("ab","c") and ("a","bc") from hashing the same bytes.
        val source = "$ssid\u0000$password".toByteArray(Charsets.UTF_8)
        var hash = -0x7ee3623b
        for (byte in source) hash = (hash xor (byte.toInt() and 0xff)) * 0x01000193
        return "ssidLen=${ssid.length} passLen=${password.length} fp=${hash.toUInt().toString(16).padStart(8, '0').take(4)}"
    }

    /** Tracks which activity currently holds window focus, keyed by identity hash. */
    fun focusChanged(activity: ComponentActivity, hasFocus: Boolean, nowNanos: Long = System.nanoTime()) {
        synchronized(this) {
            val id = System.identityHashCode(activity)
            if (hasFocus) {
                // A repeated focus gain by the current owner keeps its original focusedSinceNanos.
                if (owner != id) {
                    owner = id
                    focusedSinceNanos = nowNanos
                }
            } else if (owner == id) {
                // Reached only for the current owner, so a late focus loss from another activity
                // cannot clear a newer owner.
                owner = 0
                focusedSinceNanos = 0L
                lostAtNanos = nowNanos
            }
        }
    }

    /** Builds a "WIFI:" QR payload; the password is left out for open networks. */
    fun payload(ssid: String, password: String, security: Security): String {
        val type = when (security) {
            Security.NOPASS -> "nopass"
            Security.WPA -> "WPA"
            Security.WEP -> "WEP"
        }
        val builder = StringBuilder("WIFI:T:")
        builder.append(type)
        builder.append(";S:")
        builder.append(escape(ssid))
        if (security != Security.NOPASS) {
            builder.append(";P:")
            builder.append(escape(password))
        }
        // For example, WPA with "Home" and "pw" gives WIFI:T:WPA;S:Home;P:pw;;
        return builder.append(";;").toString()
    }
}
