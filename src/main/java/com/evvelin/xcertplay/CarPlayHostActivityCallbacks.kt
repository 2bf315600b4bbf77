/*
 * Routes Android activity results and two-argument callbacks back into CarPlayHostActivity, and
 * the classId fixed at construction chooses which branch an instance runs. Permission and consent
 * answers end in activity methods such as onVpnConsentAnswer, onLocationAnswer or
 * requestStartupPrerequisites, while a picked image is passed on to the imageCrop launcher. The
 * same class also handles session-state events, the answer from the app's own VPN dialog and
 * storage of pairing keys. The cast in each branch must match the result type of the launcher or
 * caller that the instance was registered with.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.evvelin.xcertplay.orchestration.SetupProblem

class CarPlayHostActivityCallbacks(
    private val activity: CarPlayHostActivity,
    private val classId: Int
) : ActivityResultCallback<Any?>, (Any?, Any?) -> Any? {
    override fun onActivityResult(result: Any?) {
        when (classId) {
            1 -> {
                val activityResult = result as ActivityResult
                activity.onVpnConsentAnswer(activityResult.resultCode == Activity.RESULT_OK)
            }
            2 -> {
                activity.onWirelessPermissionsAnswer()
            }
            3 -> {
                // A single-permission request delivers a Boolean, and both microphone flags are
                // set before requestStartupPrerequisites runs so that the next startup check sees
                // the answer.
                val granted = result as Boolean
                activity.microphoneAvailable = granted
                val message = if (granted) {
                    "Microphone permission granted"
                } else {
                    "Microphone permission denied"
                }
                activity.microphonePermissionResolved = true
                activity.appendLog(message)
                activity.requestStartupPrerequisites()
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val grants = result as Map<String, Boolean>
                activity.onLocationAnswer(grants)
            }
            5 -> {
                val uri = result as Uri?
                if (uri == null) {
                    return
                }
                activity.imageCrop.launch(
                    Intent(activity, ImageCropActivity::class.java)
                        .setData(uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
            else -> {
                // Any id without its own branch above lands here and is treated as the custom icon
                // result; only RESULT_OK is logged.
                val activityResult = result as ActivityResult
                if (activityResult.resultCode != Activity.RESULT_OK) return

                activity.appendLog("Custom AirPlay icon updated")
            }
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                val grants = p2 as Map<*, *>
                // The multi-permission result is keyed by permission name, so a missing
                // RECORD_AUDIO entry reads as null and counts as denied.
                val granted = grants["android.permission.RECORD_AUDIO"] == true
                activity.microphoneAvailable = granted
                val message = if (granted) {
                    "Microphone permission granted"
                } else {
                    "Microphone permission denied"
                }
                activity.microphonePermissionResolved = true
                activity.appendLog(message)
                activity.requestStartupPrerequisites()
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val grants = p2 as Map<String, Boolean>
                activity.onLocationAnswer(grants)
            }
            8 -> {
                val code = p1 as Int
                val active = p2 as Boolean
                // Read on the calling thread before posting, so the UI thread receives the
                // generation current when this event arrived, not when the post runs.
                val restartGeneration = activity.restartGeneration
                activity.runOnUiThread {
                    activity.onSessionStateChanged(restartGeneration, active, code)
                }
            }
            9 -> {
                activity.onWirelessPermissionsAnswer()
            }
            10 -> {
                val granted = p1 as Boolean
                activity.onVpnConsentAnswer(granted)
            }
            11 -> {
                val confirmed = p1 as Boolean
                val remember = p2 as Boolean
                // The dialog has been answered, so its reference is cleared before either branch
                // runs.
                activity.ownVpnDialog = null
                activity.appendLog(
                    "wired VPN own dialog: ${if (confirmed) "确认" else "拒绝"} remember=$remember"
                )
                if (!confirmed) {
                    activity.awaitingVpnConsent = false
                    activity.showProblem(SetupProblem.VPN_CONSENT_DENIED, null)
                } else {
                    if (remember) {
                        try {
                            activity.applicationContext.getSharedPreferences("wired_vpn_auth", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("confirmed", true)
                                .apply()
                        } catch (e: Throwable) {
                            // Remembering the choice is best effort; the grant goes ahead regardless.
                        }
                    }
                    // Reached whether or not the preference write succeeded.
                    activity.grantVpnAfterConfirm(false)
                }
            }
            else -> {
                val context: Context = activity
                val deviceId = p1 as String
                val key = p2 as ByteArray
                val preferences =
                    context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                // The set is copied because Android forbids modifying the instance returned by
                // getStringSet; adding a deviceId already present leaves the set unchanged and
                // only overwrites its key.
                val ids = preferences.getStringSet("pairing_ids", emptySet()).orEmpty().toMutableSet()
                ids += deviceId
                // Each byte becomes two lowercase hex digits, so the bytes 0x0A and 0xFF are
                // stored as "0aff"; commit writes before returning, unlike apply.
                preferences.edit()
                    .putString(
                        "pairing.$deviceId",
                        key.joinToString("") { "%02x".format(it) }
                    )
                    .putStringSet("pairing_ids", ids)
                    .commit()
            }
        }
        // Every branch yields Unit, so callers get no result value.
        return Unit
    }
}
