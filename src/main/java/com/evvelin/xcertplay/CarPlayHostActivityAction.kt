/*
 * Runs one of several host-screen actions against the same CarPlayHostActivity, chosen by the
 * variant number fixed at construction. The actions are: relaunch with wireless off, react to a
 * media wheel key, read or toggle the panel's Wi-Fi password visibility, run the button for the
 * current setup problem, open menu pages, load or erase the stored lockdown pair record, and post
 * work to the UI thread. Most variants return Unit. Variant 2 returns a Boolean and variant 8
 * returns a LockdownPairRecord or null, so a caller must know which variant it built before using
 * the result.
 */
package com.evvelin.xcertplay

import android.content.Intent
import android.net.Uri
import androidx.core.app.ActivityCompat
import com.evvelin.xcertplay.compat.checkSelfPermissionCompat
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.evvelin.xcertplay.transport.LockdownPairRecord

class CarPlayHostActivityAction(
    private val activity: CarPlayHostActivity,
    private val variant: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (variant) {
            0 -> {
                // The wireless flag is written with apply before the relaunch intent for this same
                // activity is sent.
                activity.getSharedPreferences("xcertplay_airplay", 0).edit().putBoolean("wireless_enabled", false).apply()
                activity.startActivity(Intent(activity, CarPlayHostActivity::class.java))
                return Unit
            }
            1 -> {
                // The key is ignored while the page is hidden or the activity is shutting down;
                // Unit is returned either way.
                if (activity.pageVisible && !activity.shuttingDown.get()) {
                    activity.appendLog("Wheel key (media session): opening the Free Auto menu")
                    activity.showDiPlayHome("settings", true)
                }
                return Unit
            }
            2 -> {
                return java.lang.Boolean.valueOf(activity.panelWifiPasswordShown)
            }
            3 -> {
                // Flips the flag and redraws the panel row so the password display follows the new
                // state.
                activity.panelWifiPasswordShown = !activity.panelWifiPasswordShown
                activity.renderPanelRow()
                return Unit
            }
            4 -> {
                val promptGate = activity.promptGate
                val setupProblem = activity.setupProblem
                // The action button offered for the current setup problem
                val action = when (setupProblem) {
                    SetupProblem.WIRELESS_PERMISSION_DENIED -> SetupProblemText.Action.ALLOW
                    SetupProblem.VPN_TUN_STUCK -> SetupProblemText.Action.TRY_AGAIN
                    SetupProblem.IPHONE_NOT_TRUSTED, SetupProblem.IPHONE_NOT_IN_CARPLAY_MODE, SetupProblem.USB_PERMISSION_DENIED, SetupProblem.USB_PERMISSION_UNANSWERED, SetupProblem.MFI_PERMISSION_UNANSWERED, SetupProblem.USB_CONFIG_HELD, SetupProblem.USB_HELD_BY_APP, SetupProblem.USB_UNSTABLE, SetupProblem.RETRIES_STOPPED -> SetupProblemText.Action.TRY_AGAIN
                    SetupProblem.VPN_GRANT_FAILED -> SetupProblemText.Action.USE_WIRELESS
                    SetupProblem.SYSTEM_HOTSPOT_LOCKED -> SetupProblemText.Action.OPEN_HOTSPOT_SETTINGS
                    SetupProblem.WIRED_NO_TCP -> SetupProblemText.Action.TRY_AGAIN
                    SetupProblem.WIRELESS_NEVER_JOINED, SetupProblem.WIRELESS_JOINED_NO_CARPLAY, SetupProblem.WIRELESS_JOINED_NO_TCP -> SetupProblemText.Action.TRY_AGAIN
                    SetupProblem.WIRELESS_RETRIES_STOPPED -> SetupProblemText.Action.TRY_AGAIN
                    SetupProblem.IPHONE_DROPPED_AT_ONCE -> SetupProblemText.Action.USE_WIRELESS
                    SetupProblem.VPN_CONSENT_DENIED -> SetupProblemText.Action.USE_WIRELESS
                    SetupProblem.CAR_BT_NO_RFCOMM -> SetupProblemText.Action.USE_WIRED
                    else -> null
                }
                // Only the two switch-connection actions are handled by action. Every other
                // outcome, including problems mapped to null, falls through to a branch chosen by
                // the problem itself.
                if (action == SetupProblemText.Action.USE_WIRED) {
                    // true selects the wired connection, as for CAR_BT_NO_RFCOMM; false selects
                    // wireless.
                    activity.useOtherConnection(true)
                } else if (action == SetupProblemText.Action.USE_WIRELESS) {
                    activity.useOtherConnection(false)
                } else {
                    // With no current problem there is nothing to retry.
                    if (setupProblem == null) {
                        return Unit
                    }
                    // For a stuck VPN interface, the "vpn" entry is dropped from the prompt gate's
                    // set and VPN consent is requested again.
                    if (activity.setupProblem == SetupProblem.VPN_TUN_STUCK) {
                        (promptGate.mMenuProviders as LinkedHashSet<String>).remove("vpn")
                        activity.requestVpnConsent()
                    } else {
                        if (activity.setupProblem == SetupProblem.WIRELESS_PERMISSION_DENIED) {
                            // Collects the wireless permissions that are still not granted; 0 is
                            // PackageManager.PERMISSION_GRANTED.
                            val missingPermissions = CarPlayHostActivity.requiredWirelessPermissions()
                                .filter { checkSelfPermissionCompat(activity, it) != 0 }
                            if (missingPermissions.isEmpty()) {
                                // All permissions are already granted, so setup goes straight on
                                // without a prompt.
                                activity.maybeStartCarPlay()
                            } else {
                                // Without a rationale to show, the system will not ask again; send the user to settings
                                if (missingPermissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
                                    (promptGate.mMenuProviders as LinkedHashSet<String>).remove("wireless-permissions")
                                    activity.requestWirelessPermissions()
                                } else {
                                    activity.appendLog("Wireless permissions: opening the app's permission page")
                                    try {
                                        // Builds the system details page for this app from its
                                        // package name; a failure to start it is swallowed.
                                        val details = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.packageName))
                                        activity.startActivity(details)
                                    } catch (_: Throwable) {
                                    }
                                }
                            }
                        } else {
                            if (activity.setupProblem == SetupProblem.SYSTEM_HOTSPOT_LOCKED) {
                                // The tethering page is tried first and the general wireless
                                // settings second. Only intents that resolve are started, and the
                                // loop stops at the first one that starts without throwing.
                                val intents = listOf(Intent("com.android.settings.WIFI_TETHER_SETTINGS"), Intent("android.settings.WIRELESS_SETTINGS"))
                                var opened = false
                                for (intent in intents) {
                                    if (activity.packageManager.resolveActivity(intent, 0) != null) {
                                        try {
                                            activity.startActivity(intent)
                                            opened = true
                                            break
                                        } catch (_: Throwable) {
                                        }
                                    }
                                }
                                // Logs false when neither page resolved or both failed to start.
                                activity.appendLog("system hotspot page opened=" + opened)
                            } else {
                                activity.appendLog("Try again tapped (" + activity.setupProblem + "); setup starts over")
                                // Read before clearProblem runs, so the check reflects the problem
                                // being retried.
                                val held = activity.setupProblem == SetupProblem.USB_HELD_BY_APP
                                // Clears the wired stop flag, the failure and reconnect counters,
                                // the auto-resume history and the USB drop history, so the
                                // restarted setup begins with no counted failures.
                                activity.wiredRetryStopped = false
                                activity.wirelessCertainFailures = 0
                                activity.reconnectAttempts = 0
                                activity.autoResumeTimes.clear()
                                val usbPresenceTracker = activity.usbPresence
                                usbPresenceTracker.shortDrops.clear()
                                usbPresenceTracker.expectedAt = -1L
                                activity.clearProblem()
                                // The app holding the iPhone's USB is stopped first; its outcome starts again.
                                if (held && activity.takeOverUsb("CarPlay opened again")) return Unit
                                // Reached when the problem was not USB_HELD_BY_APP, or when
                                // takeOverUsb returned false.
                                activity.restartCarPlay("CarPlay opened again")
                            }
                        }
                    }
                }
                return Unit
            }
            5 -> {
                activity.showDiPlayHome("wireless-recovery")
                return Unit
            }
            6 -> {
                activity.showDiPlayHome("pair-iphone")
                return Unit
            }
            7 -> {
                activity.showDiPlayHome()
                return Unit
            }
            8 -> {
                val sharedPreferences = activity.getSharedPreferences("xcertplay_airplay", 0)
                // All nine stored fields must be present; any missing key returns null instead of
                // a partial record.
                val hostId = sharedPreferences.getString("lockdown_host_id", null) ?: return null
                val systemBuid = sharedPreferences.getString("lockdown_system_buid", null) ?: return null
                val wifiMac = sharedPreferences.getString("lockdown_wifi_mac", null) ?: return null
                val devicePublic = sharedPreferences.getString("lockdown_device_public", null) ?: return null
                val deviceCert = sharedPreferences.getString("lockdown_device_cert", null) ?: return null
                val hostPrivate = sharedPreferences.getString("lockdown_host_private", null) ?: return null
                val hostCert = sharedPreferences.getString("lockdown_host_cert", null) ?: return null
                val rootPrivate = sharedPreferences.getString("lockdown_root_private", null) ?: return null
                val rootCert = sharedPreferences.getString("lockdown_root_cert", null) ?: return null
                return try {
                    // The first three fields stay strings and the six key and certificate fields
                    // are hex-decoded; a decode that throws yields null.
                    LockdownPairRecord(hostId, systemBuid, wifiMac, AirPlayPersistence.decodeHex(devicePublic), AirPlayPersistence.decodeHex(deviceCert), AirPlayPersistence.decodeHex(hostPrivate), AirPlayPersistence.decodeHex(hostCert), AirPlayPersistence.decodeHex(rootPrivate), AirPlayPersistence.decodeHex(rootCert))
                } catch (exception: Exception) {
                    null
                }
            }
            9 -> {
                // Removes in one apply the same nine keys that variant 8 reads, so a later load
                // returns null.
                activity.getSharedPreferences("xcertplay_airplay", 0).edit().remove("lockdown_host_id").remove("lockdown_system_buid").remove("lockdown_wifi_mac").remove("lockdown_device_public").remove("lockdown_device_cert").remove("lockdown_host_private").remove("lockdown_host_cert").remove("lockdown_root_private").remove("lockdown_root_cert").apply()
                return Unit
            }
            10 -> {
                // Variant 10 posts CarPlayHostActivityLambda7 with variant 14 onto the UI thread.
                activity.runOnUiThread(CarPlayHostActivityLambda7(activity, 14))
                return Unit
            }
            else -> {
                // Any variant number not matched above posts CarPlayHostActivityLambda7 with
                // variant 13.
                activity.runOnUiThread(CarPlayHostActivityLambda7(activity, 13))
                return Unit
            }
        }
    }
}
