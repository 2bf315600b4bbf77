/*
 * Snapshot of a supplicant state and a reported frequency, either possibly absent.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.SupplicantState

internal data class Station(
    val state: SupplicantState?,
    val reportedFrequency: Int?
)
