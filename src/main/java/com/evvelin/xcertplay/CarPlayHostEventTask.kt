/*
 * Holds the main-thread work posted for one connection attempt. Each kind acts only while its
 * generation still equals restartGeneration, so events from an attempt that has been torn down do
 * nothing. Kind 0 is the delayed retry that reconnectAfterLoss schedules. Kind 1 is a transport
 * error reported by SessionEvents. Kind 2, built by the second constructor, carries a debug or
 * diagnostic message.
 */
package com.evvelin.xcertplay

import android.content.Context
import com.carup.car.R
import com.evvelin.xcertplay.media.DECODER_REJECTED
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Variants: 0 reconnects after a scheduled delay, 1 handles a transport error,
// 2 records a diagnostic/log message; each only acts for the current generation.
internal class CarPlayHostEventTask : Runnable {
    private val activity: CarPlayHostActivity
    private val generation: Int
    private val message: String
    private val classId: Int

    constructor(
        activity: CarPlayHostActivity,
        generation: Int,
        message: String,
        classId: Int,
    ) {
        this.activity = activity
        this.generation = generation
        this.message = message
        this.classId = classId
    }

    override fun run() {
        when (classId) {
            0 -> {
                // This is cleared before any check, because reconnectAfterLoss returns early while
                // the flag is set. A stale or skipped retry would otherwise block every later
                // reconnect.
                activity.reconnectScheduled = false
                if (!activity.shuttingDown.get() &&
                    !activity.handshakeResetInProgress &&
                    generation == activity.restartGeneration
                ) {
                    activity.restartCarPlay("Reconnecting after $message")
                }
            }
            1 -> {
                if (generation == activity.restartGeneration) {
                    // The old attempt's streams count as gone before the restart, so no stale
                    // screen 110 or 111 stays marked active.
                    activity.activeScreenStreamTypes.clear()
                    activity.homeInsteadOfWaitingPage("CarPlay transport error", true)
                    activity.showStage(
                        activity.getString(
                            if (message.startsWith("Hotspot keeps restarting without an IP address")) {
                                R.string.hotspot_keeps_restarting
                            } else {
                                R.string.reconnecting_to_your_iphone
                            },
                        ),
                    )
                    activity.appendLog("CarPlay transport error: $message; reconnecting from scratch")
                    // In wireless mode sessionLostProblem gives null. Otherwise it gives
                    // IPHONE_LEFT_USB when USB shows no iPhone, or CONNECTION_LOST, which counts
                    // towards the wired retry limit of five.
                    activity.reconnectAfterLoss(
                        "CarPlay transport error: $message",
                        activity.sessionLostProblem(),
                        null,
                    )
                }
            }
            else -> if (generation == activity.restartGeneration) {
                // The key is the "generation-elapsed" string that startCarPlay writes to the
                // prefs. A line is stored only while the prefs still name this attempt, so an
                // older attempt cannot overwrite a newer one.
                val key = activity.displayDiagnosticAttempt
                synchronized(DisplayDiagnosticSnapshot) {
                    val preferences = activity.getSharedPreferences("diplay_display_diagnostics", Context.MODE_PRIVATE)
                    if (key != null && preferences.getString("attempt", null) == key) {
                        // Only phone, decoder and output lines are stored for the current attempt.
                        when {
                            // Each record keeps just its latest line, with a timestamp; a line
                            // whose redaction throws is not stored.
                            message.startsWith("Phone display peer ") -> "phone"
                            message.startsWith("Video: decoder=") ||
                                message.startsWith("Video: decoder configuration failed") -> "decoder"
                            message.startsWith("Video: output format ") -> "output"
                            else -> null
                        }?.let { record ->
                            runCatching { DiagnosticRedactor.redact(message) }.getOrNull()?.let { line ->
                                preferences.edit()
                                    .putString(
                                        record,
                                        "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())} $line",
                                    )
                                    .apply()
                            }
                        }
                    }
                }
                // TRACE lines go straight to the session log file.
                if (message.startsWith("TRACE ")) {
                    // TRACE lines skip appendLog, so they stay out of logcat and the in-memory
                    // list of 500 lines.
                    activity.sessionLog?.append(CarPlayHostActivity.formattedLogLine(message, System.currentTimeMillis()))
                } else {
                    activity.appendLog(message)
                }
                // recoverVideo acts only with the automatic video profile on, restarting under a
                // lower ceiling.
                if (message == DECODER_REJECTED) activity.recoverVideo(message)
            }
        }
    }

    constructor(generation: Int, activity: CarPlayHostActivity, message: String) {
        this.activity = activity
        this.generation = generation
        this.message = message
        classId = 2
    }
}
