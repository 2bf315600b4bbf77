package com.evvelin.xcertplay

import android.content.Intent
import android.util.Log
import com.evvelin.xcertplay.network.WirelessRadioKeepAlive

/**
 * Main-thread jobs posted by the media keys and the radio keep-alive, picked by [kind]:
 * 2 brings the running projection screen back to the front, 3 opens the app's menu (a wheel key
 * bound to "open the app"), 17 drops the radio locks once the screen has stayed off 10 minutes
 * with CarPlay connections still open. [flag] is carried for the kinds that take one; none of
 * these does.
 */
class `CarPlayVideo$$ExternalSyntheticLambda1`(private val kind: Int, private val flag: Boolean) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                val host = HostLaunch.live?.get() as? CarPlayHostActivity
                if (host == null || host.isFinishing || host.shuttingDown.get()) {
                    Log.i(TAG, "projection requested; no CarPlay screen is running")
                    return
                }
                runCatching {
                    host.startActivity(Intent(host, CarPlayHostActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { Log.w(TAG, "projection screen could not come forward", it) }
            }
            3 -> {
                val host = HostLaunch.live?.get() as? CarPlayHostActivity
                if (host != null && !host.isFinishing) {
                    // The projection screen opens the menu itself (and ignores the key while it
                    // is hidden or going away).
                    CarPlayHostActivityAction(host, 1).invoke()
                    return
                }
                // No projection screen: the home screen, if it lives, opens on its menu.
                val home = HostLaunch.home?.get() as? DiPlayActivity
                if (home == null || home.isFinishing) {
                    Log.i(TAG, "wheel key: no screen of the app to open the menu on")
                    return
                }
                runCatching {
                    home.startActivity(Intent(home, DiPlayActivity::class.java)
                        .putExtra("page", "settings")
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION))
                }.onFailure { Log.w(TAG, "menu could not open", it) }
            }
            17 -> synchronized(WirelessRadioKeepAlive.lock) {
                // A hold released meanwhile may have dropped the locks already; only open holds
                // are kept waiting here.
                if (WirelessRadioKeepAlive.holds.isEmpty()) return
                // The receiver stays registered, so the screen coming back on takes the locks
                // again for the connections that are still open.
                WirelessRadioKeepAlive.dropLocks(
                    "screen off 10 min with " + WirelessRadioKeepAlive.holds.size + " CarPlay connection(s) open",
                    true,
                )
            }
            else -> throw IllegalArgumentException("no job with kind $kind (flag=$flag)")
        }
    }

    private companion object {
        const val TAG = "xcertplay-keys"
    }
}
