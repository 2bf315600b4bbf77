/*
 * Runs one of four activity actions chosen by classId and always returns Unit. Case 0 resets the
 * phone link: it passes a "reconnect" or "use-wired" argument straight to connect, or else unpairs
 * and forgets the saved phone, re-renders, sets pendingWireless and schedules a follow-up task on
 * the activity handler. Case 1 records a stop for the argument and refreshes status. Case 2 copies
 * the argument to the clipboard, and any other id shares it as a plain-text report.
 */
package com.evvelin.xcertplay

import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import com.carup.car.R
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.compat.systemService

import kotlin.text.take

class DiPlayActivityActionTask(
    private val activity: DiPlayActivity,
    private val argument: String,
    private val classId: Int
) : () -> Any? {

    /**
     * This two-argument form fixes classId to 1, so it always runs the stop-and-refresh branch.
     */
    constructor(
        argument: String,
        activity: DiPlayActivity
    ) : this(activity, argument, 1)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // A finishing or destroyed activity gets no action, so a task that runs late does
                // nothing.
                if (activity.isFinishing || activity.isDestroyedCompat()) return Unit
                if (argument == "reconnect" || argument == "use-wired") {
                    activity.connect(argument == "reconnect", false)
                    return Unit
                }
                if (activity.vendorBluetoothOnly()) {
                    activity.offerVendorGuidance(showErrors = false)
                    return Unit
                }
                val preferences = activity.getSharedPreferences("diplay", Context.MODE_PRIVATE)
                val address = preferences.getString("phone_address", null)
                // The saved address is looked up among bonded devices; a missing adapter, no match
                // or a thrown exception all give null.
                val paired = address?.let { value ->
                    runCatching {
                        activity.bluetoothAdapterCompat()?.bondedDevices
                            ?.firstOrNull { it.address == value }
                    }.getOrNull()
                }
                paired?.let {
                    runCatching {
                        // removeBond is not public on BluetoothDevice, so it is found by
                        // reflection, and any failure is discarded by runCatching.
                        BluetoothDevice::class.java.getMethod("removeBond").invoke(it)
                    }
                }
                // The saved phone is forgotten whether or not unpairing worked, and the page no
                // longer names it.
                preferences.edit()
                    .remove("phone_address").remove("phone_name").apply()
                activity.render()
                activity.pendingWireless = true
                // The follow-up waits 1,500 ms only when a bonded device was found, and is posted
                // with no delay otherwise.
                activity.handler.postDelayed(
                    DiPlayActionTask(activity, 8),
                    if (paired != null) 1_500L else 0L,
                )
                return Unit
            }

            1 -> {
                HostLaunch.personStopped(argument); ConnectionProgress.stopped(); activity.refreshStatus()
                return Unit
            }

            2 -> {
                activity.systemService(ClipboardManager::class.java)?.setPrimaryClip(
                    ClipData.newPlainText(activity.getString(R.string.clipboard_usage_access), argument)
                )
                activity.toast(
                    activity.getString(R.string.copied_to_the_car_clipboard_run_the_command_on_your_comput)
                )
                return Unit
            }

            else -> {
                // Reports longer than 200,000 characters are cut: a 250,000-character report
                // shares its first 200,000 characters, a newline and a note formatted with 200000.
                val shared = if (argument.length > 200_000) {
                    argument.take(200_000) + "\n" + activity.getString(
                        R.string.diag209_share_truncated,
                        200_000,
                    )
                } else {
                    argument
                }
                // If the chooser cannot be started, the exception is caught and shown as a toast
                // with its class name and message.
                runCatching {
                    activity.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, shared)
                            },
                            activity.getString(R.string.share_diagnostic_report),
                        )
                    )
                }.onFailure { error ->
                    activity.toast(
                        activity.getString(
                            R.string.diag209_report_failed,
                            "${error::class.java.simpleName}: ${error.message}",
                        )
                    )
                }
                return Unit
            }
        }
    }
}
