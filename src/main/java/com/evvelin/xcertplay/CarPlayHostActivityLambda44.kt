/*
 * Closes the controller, waits until it has closed, and then closes the media sink, so the restart
 * begins only after both are shut down; a null controller or sink is skipped.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.orchestration.CarPlayController

class CarPlayHostActivityLambda44(
    private val controller: CarPlayController?,
    private val sink: AndroidMediaSink?,
    private val activity: CarPlayHostActivity,
    private val code: Int,
    private val displaySize: CarPlayHostActivity.DisplaySize
) : Runnable {
    override fun run() {
        controller?.close()
        controller?.awaitClosed()
        sink?.close()
        // The UI step starts CarPlay again for generation [code] at [displaySize].
        activity.runOnUiThread { activity.startCarPlay(code, displaySize) }
    }
}
