/*
 * A Runnable posted by CarPlayHostActivity in one of two roles, chosen by the constructor that
 * built it. The FrameLayout variant logs whether the liveness overlay was shown or hidden, along
 * with its on-screen state. The VpnConsentGrant variant rechecks VPN consent after the user has
 * confirmed. It then either marks the VPN ready and continues startup, or shows a setup problem.
 */
package com.evvelin.xcertplay

import android.net.VpnService
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.carup.car.R
import com.evvelin.xcertplay.network.VpnConsentGrant
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.evvelin.xcertplay.orchestration.WiredVpnAuth

class CarPlayHostActivityRunnable : Runnable {
    private val classId: Int
    private val activity: CarPlayHostActivity
    /**
     * Its meaning depends on the variant: for classId 0 it tells whether the overlay was shown,
     * and for classId 1 whether the choice was remembered.
     */
    private val flag: Boolean
    private val payload: Any?

    constructor(activity: CarPlayHostActivity, flag: Boolean, grant: VpnConsentGrant.Grant) {
        this.classId = 1
        this.activity = activity
        this.flag = flag
        this.payload = grant
    }

    constructor(flag: Boolean, layout: FrameLayout, activity: CarPlayHostActivity) {
        this.classId = 0
        this.flag = flag
        this.payload = layout
        this.activity = activity
    }

    override fun run() {
        when (classId) {
            0 -> {
                val overlayShown = flag
                val layout = payload as View

                val action = if (overlayShown) "shown" else "hidden"
                Log.i(
                    "xcertplay-usb",
                    "liveness overlay $action onScreen=${layout.isShown} pageVisible=${activity.pageVisible} connectionPanel=${activity.connectionPanel?.visibility == View.VISIBLE}"
                )
            }
            else -> {
                val remembered = flag
                val grant = payload as VpnConsentGrant.Grant

                // Skips all UI and state changes once the activity is finishing or shutting down.
                if ((activity.isFinishing) || activity.shuttingDown.get()) {
                    return
                }

                // Consent counts as held once VpnService.prepare() no longer asks for a dialog.
                val held = runCatching { VpnService.prepare(activity) == null }.getOrDefault(false)
                val outcome =
                    if (held) WiredVpnAuth.Outcome.GRANTED else WiredVpnAuth.Outcome.GRANT_FAILED
                activity.appendLog(
                    "wired VPN consent after 确认 (remembered=$remembered): $grant held=$held → $outcome"
                )
                // Cleared on both outcomes, so the activity stops waiting either way.
                activity.awaitingVpnConsent = false
                if (outcome == WiredVpnAuth.Outcome.GRANTED) {
                    Toast.makeText(activity, R.string.vpn_own_granted, Toast.LENGTH_SHORT).show()
                    activity.vpnReady = true
                    activity.clearProblem()
                    activity.maybeStartCarPlay()
                } else {
                    // The problem text carries an adb appops command for this package, followed by
                    // the grant's detail.
                    activity.showProblem(
                        SetupProblem.VPN_GRANT_FAILED,
                        "adb shell appops set ${activity.packageName} ACTIVATE_VPN allow\n(${grant.detail})"
                    )
                }
            }
        }
    }
}
