/*
 * Implements one-argument callbacks for CarPlayHostActivity, and the classId fixed at construction
 * picks the branch. Some branches move onto the UI thread to attach the video surface or to run a
 * handed-in block. One branch maps taps on the connection panel's row actions to activity and
 * session calls, and another persists a lockdown pair record. The fallback branch looks up a
 * stored string by SSID and is the only one that returns a value; every other branch returns Unit.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.view.Surface
import com.carup.car.R
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.transport.LockdownPairRecord
import java.util.Locale

class CarPlayHostActivityFunction1(private val activity: CarPlayHostActivity, private val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                // The surface may be null, and that null is passed to attachSurface unchanged.
                val surface = p1 as Surface?

                activity.runOnUiThread {
                    activity.stream.attachSurface(surface)
                }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val block = p1 as () -> Unit

                activity.runOnUiThread { block() }
            }
            2 -> {
                val rowAction = p1 as ConnectionUi.RowAction

                when (rowAction) {
                    ConnectionUi.RowAction.ALL_STEPS -> {
                        ConnectionProgress.toggleStepsExpanded()
                        activity.renderPanelRow()
                    }
                    ConnectionUi.RowAction.QS_WIFI_DIRECT -> {
                        // Only the per-connection override changes, so the saved link setting is
                        // left as it was.
                        WirelessLinkMemory.overrideForThisConnection = WirelessHotspotMode.WIFI_P2P
                        activity.appendLog("quick switch: Wi-Fi Direct for this connection (saved link setting unchanged)")
                        ConnectionProgress.handled(activity.getString(R.string.qs_handled_wifi_direct))
                        activity.clearProblem()
                        activity.restartCarPlay("Reconnecting over Wi-Fi Direct (quick switch)")
                    }
                    ConnectionUi.RowAction.QS_WIFI_QR -> {
                        ConnectionProgress.toggleWifiCard()
                        // Resets panelWifiPasswordShown on every toggle of the card.
                        activity.panelWifiPasswordShown = false
                        activity.renderPanelRow()
                    }
                    ConnectionUi.RowAction.CANCEL, ConnectionUi.RowAction.STOP_RECONNECT, ConnectionUi.RowAction.DISCONNECT -> {
                        activity.appendLog(
                            "connection ${rowAction.name.lowercase(Locale.US)} tapped on the waiting screen"
                        )
                        // userStopped is set before the home screen is shown and the session is
                        // stopped. For DISCONNECT the reason is "connection disconnect tapped on
                        // the waiting screen"; it is logged once here and again from the block
                        // handed to CarPlayBackgroundSession.stop.
                        HostLaunch.userStopped = true
                        val actionName = rowAction.name.lowercase(Locale.US)
                        val reason = "connection $actionName tapped on the waiting screen"
                        activity.showDiPlayHome()
                        CarPlayBackgroundSession.stop {
                            activity.appendLog(reason)
                        }
                    }
                    ConnectionUi.RowAction.USE_WIRED -> activity.useOtherConnection(true)
                    ConnectionUi.RowAction.USE_WIRELESS -> activity.useOtherConnection(false)
                    else -> {}
                }
            }
            3 -> {
                val record = p1 as LockdownPairRecord

                // Each PEM byte array is copied and hex-encoded so that it fits in a string
                // preference; apply writes asynchronously.
                activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                    .edit()
                    .putString("lockdown_host_id", record.hostId)
                    .putString("lockdown_system_buid", record.systemBuid)
                    .putString("lockdown_wifi_mac", record.wifiMacAddress)
                    .putString("lockdown_device_public", AirPlayPersistence.toHex(record.storedDevicePublicKeyPem.copyOf()))
                    .putString("lockdown_device_cert", AirPlayPersistence.toHex(record.storedDeviceCertificatePem.copyOf()))
                    .putString("lockdown_host_private", AirPlayPersistence.toHex(record.storedHostPrivateKeyPem.copyOf()))
                    .putString("lockdown_host_cert", AirPlayPersistence.toHex(record.storedHostCertificatePem.copyOf()))
                    .putString("lockdown_root_private", AirPlayPersistence.toHex(record.storedRootPrivateKeyPem.copyOf()))
                    .putString("lockdown_root_cert", AirPlayPersistence.toHex(record.storedRootCertificatePem.copyOf()))
                    .apply()
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val block = p1 as () -> Unit

                activity.runOnUiThread { block() }
            }
            else -> {
                val context: Context = activity
                val ssid = p1 as String

                // An SSID with no entry or with an empty string yields null; otherwise the stored
                // string is returned to the caller.
                return context.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE)
                    .getString(ssid, null)
                    ?.takeIf { it.isNotEmpty() }
            }
        }
        return Unit
    }
}
