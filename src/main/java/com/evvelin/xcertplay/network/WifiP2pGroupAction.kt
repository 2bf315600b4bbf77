/*
 * Deferred action with two unrelated behaviours, chosen by the integer tag each constructor sets,
 * with four untyped slots cast back on invoke. The first writes a confirmed Wi-Fi P2P setup record
 * to shared preferences and returns whether the commit succeeded. The second updates the external
 * Bluetooth settings page after a connection attempt and returns Unit.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import com.carup.car.R
import com.evvelin.xcertplay.ExternalBluetoothSettingsPage
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.PreferencesLinkKeyStore
import java.util.UUID
import kotlin.jvm.internal.Ref

internal class WifiP2pGroupAction(
    private val f0: Any?,
    private val f1: Any?,
    private val f2: Any?,
    private val f3: Any?,
    private val classId: Int,
) : () -> Any {

    constructor(manager: WifiP2pGroupManager, request: P2pCreationRequest, info: WirelessHotspotInfo, displayFrequency: Int?) :
        this(f0 = manager, f1 = request, f2 = info, f3 = displayFrequency, classId = 0)

    constructor(ok: Ref.BooleanRef, app: Context, reason: String?, mac: BdAddr) :
        this(f0 = ok, f1 = app, f2 = reason, f3 = mac, classId = 1)

    override fun invoke(): Any {
        when (classId) {
            0 -> {
                val manager = f0 as WifiP2pGroupManager
                val request = f1 as P2pCreationRequest
                val info = f2 as WirelessHotspotInfo
                val displayFrequency = f3 as Int?
                val configurationMemory: PreferencesLinkKeyStore = manager.configurationMemory
                // Throws IllegalArgumentException when the hotspot info has no frequency, so
                // nothing is written then.
                val frequencyMHz = requireNotNull(info.frequencyMHz)
                val frequency = if (request.mode == P2pCreationMode.SYSTEM_DEFAULT) {
                    "system"
                } else {
                    "frequency"
                }
                val requestedFrequencyMHz = request.frequencyMHz
                // Pipe-separated record of mode, requested MHz, actual MHz, display MHz and a
                // random UUID, with absent values written as 0. Example: a system-default request
                // with no requested frequency, actual 2437 and display 2437 gives
                // system|0|2437|2437|<uuid>. The UUID makes each stored value distinct.
                val value = "$frequency|${requestedFrequencyMHz ?: 0}|$frequencyMHz|${displayFrequency ?: 0}|${UUID.randomUUID()}"
                val prefs = configurationMemory.prefs
                // commit writes synchronously and returns a Boolean, which becomes the action's
                // result. Locking on the prefs object serialises this write with other code that
                // synchronises on it.
                return synchronized(prefs) {
                    configurationMemory.prefs.edit().putString("confirmed", value).commit()
                }
            }

            else -> {
                val ok = f0 as Ref.BooleanRef
                val app = f1 as Context
                val reason = f2 as String?
                val mac = f3 as BdAddr
                // The busy marker is cleared before reporting, whatever the outcome.
                ExternalBluetoothSettingsPage.busy = null
                if (ok.element) {
                    ExternalBluetoothSettingsPage.shown?.get()?.let { screen ->
                        app.getString(R.string.bt273_connected).also(screen::toast)
                    }
                } else if (reason == "BT-06-SELFTEST" || reason == "BT-07-KERNEL") {
                    // These two reasons go through noteStart instead of being recorded against the
                    // device.
                    ExternalBluetoothSettingsPage.noteStart(R.string.bt273_fail_connect, reason)
                } else {
                    // Other failures are stored per device address, falling back to
                    // "BT-04-NOREPLY" when no reason was given.
                    ExternalBluetoothSettingsPage.failed[mac] = reason ?: "BT-04-NOREPLY"
                }
                // Redraws in every branch, so the page shows the cleared busy state and any new
                // failure.
                ExternalBluetoothSettingsPage.redraw()
                return Unit
            }
        }
    }
}
