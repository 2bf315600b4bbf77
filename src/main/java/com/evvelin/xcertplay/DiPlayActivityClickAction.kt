/*
 * Runs one of DiPlayActivity's taps or callbacks, picked by a fixed integer code, so each instance
 * is tied to one branch when it is built and does the same thing every time it is invoked. Most
 * branches pass the work to activity methods or activity result launchers. A few build dialogs on
 * the spot from the activity's column, label, button and chip helpers, using the current Glass
 * palette. Some write SharedPreferences flags and then call render or refreshStatus so the screen
 * shows the change. Any code without its own branch opens the Bluetooth system settings page.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.provider.Settings
import android.util.Log
import android.widget.LinearLayout
import android.widget.ScrollView

import com.carup.car.R

import java.io.File

// Click and callback actions of DiPlayActivity, chosen by classId; action 20 returns a value instead of Unit.
class DiPlayActivityClickAction(private val activity: DiPlayActivity, private val classId: Int) : () -> Any {
    /**
     * The result type is Any so that code 20 can act as a getter for the Wi-Fi card's password
     * visibility, while every other code hands back Unit.
     */
    override fun invoke(): Any {
        when (this.classId) {
            0 -> {
                activity.firstRunNoticeDialog = null
                Log.i("xcertplay-boot", "first-run notice acknowledged; start-up carries on (held=${activity.startupHeldByNotice})")
                // Start-up only resumes if the notice was what held it. When the flag is already
                // false, acknowledging the notice just clears the dialog reference.
                if (activity.startupHeldByNotice) {
                    activity.startupHeldByNotice = false
                    // When startFirstLaunchSetupOnce returns true, auto-connect is only marked
                    // pending for later. When it returns false, the pending auto-connect runs
                    // straight away.
                    if (activity.startFirstLaunchSetupOnce()) {
                        activity.pendingAutoConnectAtBoot = true
                    } else {
                        activity.runPendingAutoConnect()
                    }
                }
            }
            1 -> {
                // One string is both shown on screen and given to the copy button's task, so the
                // displayed command and the copied one always match. It includes the running
                // package name.
                val s = "adb shell appops set ${activity.packageName} GET_USAGE_STATS allow"
                val dialogColumn = activity.column().apply { setPadding(activity.dp(24), activity.dp(12), activity.dp(24), activity.dp(12)) }
                dialogColumn.addView(
                    activity.label(
                        activity.getString(R.string.one_time_setup_on_this_car),
                        20,
                        Glass.current.text,
                        true
                    )
                )
                dialogColumn.addView(
                    activity.label(
                        activity.getString(R.string.usage_access_lets_diplay_follow_the_instrument_theme_and_m),
                        15,
                        Glass.current.muted,
                        false
                    )
                )
                dialogColumn.addView(
                    activity.label(
                        activity.getString(R.string.s_1_connect_a_computer_with_adb_installed_to_the_car_using),
                        16,
                        Glass.current.text,
                        false
                    )
                )
                dialogColumn.addView(
                    activity.label(s, 16, Glass.current.text, false).apply {
                        // Monospace, selectable text lets the command be read character for
                        // character and copied by hand as well as with the button.
                        Typeface.MONOSPACE.let(this::setTypeface)
                        setTextIsSelectable(true)
                        setPadding(0, activity.dp(16), 0, activity.dp(16))
                    }
                )
                dialogColumn.addView(
                    activity.button(
                        activity.getString(R.string.copy_command),
                        false,
                        DiPlayActivityActionTask(activity, s, 2)
                    ),
                    activity.matchButton(0)
                )
                dialogColumn.addView(
                    activity.label(
                        activity.getString(R.string.cluster_adb_multi_device, activity.packageName),
                        14,
                        Glass.current.muted,
                        false
                    )
                )
                dialogColumn.addView(
                    activity.label(
                        activity.getString(R.string.s_3_tap_check_and_enable_below_this_enables_the_cluster_ma),
                        16,
                        Glass.current.text,
                        false
                    )
                )
                // The status text reflects access at the moment the dialog is built. The label is
                // also passed to the show listener together with the dialog.
                val status = activity.label(
                    activity.getString(
                        if (DiLink51ClusterMonitor.hasAccess(activity)) R.string.permission_enabled_ready else R.string.permission_not_enabled
                    ),
                    16,
                    Glass.current.text,
                    false
                )
                dialogColumn.addView(status)
                // Both buttons get null listeners here. For the positive button, AlertDialog's
                // default dismiss-on-click applies unless the show listener attaches something
                // else.
                Appearance.dialog(activity)
                    .setTitle(activity.getString(R.string.automatic_cluster_map_setup))
                    .setView(ScrollView(activity).apply { addView(dialogColumn) })
                    .setNegativeButton(activity.getString(R.string.close), null)
                    .setPositiveButton(activity.getString(R.string.check_and_enable), null)
                    .create()
                    .also {
                        // The listener is set before show() so that it is in place when the dialog
                        // first appears.
                        it.setOnShowListener(DiPlayActivityLambda197(it, status, activity))
                        it.show()
                    }.let(Appearance::followAppDirection)
            }
            2 -> activity.applyAndReconnect("cluster screen")
            3 -> activity.startActivity(Intent(activity, HeadUnitCheckActivity::class.java))
            4 -> activity.startWheelWizard(null)
            // Clearing all learned wheel keys asks for confirmation first. Cancel has no listener
            // and only dismisses the dialog.
            5 -> Appearance.dialog(activity).setTitle(activity.getString(R.string.wheel_keys_clear_all)).setMessage(activity.getString(R.string.wheel_keys_only_after_learning)).setPositiveButton(activity.getString(R.string.wheel_keys_clear_all), DiPlayActivityLambda5(activity, 13)).setNegativeButton(activity.getString(R.string.cancel), null).show()
            6 -> activity.brandLogoPicker.launch(Intent(activity, CarBrandPickerActivity::class.java))
            7 -> runCatching { activity.iconImagePicker.launch("image/*") }.onFailure { activity.show(R.string.no_image_picker) }
            8 -> {
                // Deleting the stored icon file returns false without throwing if the file is
                // absent. An empty OEM label is then saved, and the screen is rendered again.
                File(activity.filesDir, "airplay-icon.png").delete()
                AirPlayPersistence.saveOemLabel(activity, "")
                activity.render()
            }
            9 -> activity.onCard(true)
            10 -> activity.onCard(false)
            11 -> activity.onRowAction(ConnectionUi.RowAction.CANCEL)
            12 -> activity.onRowAction(ConnectionUi.RowAction.STOP_RECONNECT)
            13 -> {
                // The order of values() sets the indexes: checked is the saved choice's position
                // in this array, and the same array and current value are passed to the positive
                // callback.
                val choices = ScreenRotation.Choice.values()
                val current = ScreenRotation.saved(activity)
                ChoiceDialog.show(
                    activity,
                    activity.getString(R.string.screen_rotation),
                    choices.map { choice ->
                        val helpRes = when (choice) {
                            // This when has no else branch, so it must cover every Choice. A new
                            // rotation value will not compile until it gets a help string here.
                            ScreenRotation.Choice.AUTO -> R.string.rot_help_auto
                            ScreenRotation.Choice.R0 -> R.string.rot_help_0
                            ScreenRotation.Choice.R90 -> R.string.rot_help_90
                            ScreenRotation.Choice.R180 -> R.string.rot_help_180
                            ScreenRotation.Choice.R270 -> R.string.rot_help_270
                        }
                        ChoiceOption(activity.rotationLabel(choice), activity.getString(helpRes), true)
                    },
                    checked = choices.indexOf(current),
                    positive = activity.getString(R.string.save),
                    negative = activity.getString(R.string.cancel),
                    onPositive = DiPlayActivityLambda107(activity, choices, current, 1)
                )
                activity.rotationDialog = null
            }
            14 -> {
                // Code 14 turns hotspot auto-select off, and code 15 turns it on and also drops
                // the pending car hotspot setup. apply writes to disk asynchronously, but the
                // in-memory preferences already hold the new value when render reads them.
                activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("wireless_hotspot_auto_select", false).apply()
                activity.render()
            }
            15 -> {
                activity.pendingCarHotspotSetup = false
                activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("wireless_hotspot_auto_select", true).apply()
                activity.render()
            }
            16 -> activity.choosePhone()
            // Pairing over the dongle is used only when external Bluetooth is on and a USB adapter
            // is present. Otherwise the list of paired CarPlay iPhones decides what happens.
            17 -> if (activity.externalBtOn() && activity.usbBluetoothAdapterPresent()) {
                activity.pairOverDongle("switchIphone")
            } else {
                val paired = activity.pairedCarPlayIphones()
                // If there are no paired iPhones, or the list comes back null, the normal phone
                // chooser opens instead.
                if (paired == null || paired.isEmpty()) {
                    activity.choosePhone()
                } else {
                    // The saved phone_address marks which row is the current phone. If it is null,
                    // no row is marked as current.
                    val current = activity.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null)
                    val content = activity.column().apply {
                        setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(4))
                        addView(
                            activity.label(
                                activity.getString(if (paired.size == 1) R.string.switch_iphone_only_one else R.string.switch_iphone_hint),
                                14,
                                Glass.current.muted,
                                false
                            ).apply {
                                setPadding(0, 0, 0, activity.dp(8))
                            }
                        )
                    }
                    // dialogRef is declared before the rows because their click handlers dismiss
                    // the dialog, which is only created once every row has been added. The lambdas
                    // capture the variable, so they see the dialog assigned later.
                    var dialogRef: AlertDialog? = null
                    paired.forEach { device ->
                        val rawName = runCatching { device.name }.getOrNull()
                        val baseName = if (rawName.isNullOrBlank()) activity.getString(R.string.paired_device) else rawName
                        // Phones sharing a name are told apart by the end of their address.
                        val sameNameCount = paired.count { pair -> runCatching { pair.name }.getOrNull() == device.name }
                        // For example, two phones named iPhone whose addresses end in 12:AB and
                        // 34:CD show as "iPhone · 12:AB" and "iPhone · 34:CD", since takeLast(5)
                        // keeps the last five characters.
                        val name = if (sameNameCount > 1) "$baseName · ${device.address.takeLast(5)}" else baseName
                        val isCurrent = device.address == current
                        activity.valueRow(
                            content,
                            name,
                            activity.getString(if (isCurrent) R.string.switch_iphone_current else R.string.switch_iphone_connect)
                        ) {
                            dialogRef?.dismiss()
                            // Tapping the current phone restarts the wireless session rather than
                            // choosing it again. Any other phone is passed on with baseName,
                            // without the address suffix.
                            if (isCurrent) {
                                activity.startWireless()
                            } else {
                                activity.chosen(device, baseName, "reconnected a paired iPhone on demand")
                            }
                        }
                    }
                    // The Bluetooth settings shortcut appears only when exactly one iPhone is
                    // paired, which matches the only-one hint. Its width is -2 (WRAP_CONTENT) and
                    // its height is a fixed 46 dp.
                    if (paired.size == 1) {
                        content.addView(
                            activity.chip(activity.getString(R.string.open_bluetooth)) {
                                // The session is preserved before leaving for Bluetooth settings.
                                // The new-task flag starts the settings screen as its own task.
                                activity.preserveSessionForBluetoothSettings("the person opened Bluetooth settings")
                                activity.startActivity(
                                    Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                    )
                                )
                                dialogRef?.dismiss()
                            },
                            LinearLayout.LayoutParams(-2, activity.dp(46)).apply {
                                topMargin = activity.dp(12)
                            }
                        )
                    }
                    dialogRef = Appearance.dialog(activity)
                        .setTitle(activity.getString(R.string.switch_iphone))
                        .setView(ScrollView(activity).apply { addView(content) })
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .create()
                    dialogRef.show()
                    Appearance.followAppDirection(dialogRef)
                }
            }
            // Codes 18 and 19 repeat 9 and 10 exactly, and code 24 repeats 16.
            18 -> activity.onCard(true)
            19 -> activity.onCard(false)
            // This branch returns the current Boolean directly and skips the Unit return at the
            // end.
            20 -> return activity.wifiCardPasswordShown
            // This toggles the flag that code 20 reads, then refreshes the status so the card
            // shows or hides the password.
            21 -> { activity.wifiCardPasswordShown = !activity.wifiCardPasswordShown; activity.refreshStatus() }
            22 -> activity.editUpdateSourceUrl()
            // With no active CarPlay session, the staged update installs at once. With a session
            // running, the person confirms first, and tallButtons is applied to the dialog once it
            // is shown.
            23 -> if (!CarPlayBackgroundSession.hasSession()) {
                activity.installStaged("the person tapped install now")
            } else {
                activity.tallButtons(
                    Appearance.dialog(activity)
                        .setTitle(activity.getString(R.string.update_install_now_title))
                        .setMessage(activity.getString(R.string.update_install_now_body))
                        .setPositiveButton(activity.getString(R.string.update_install_now), DiPlayActivityLambda5(activity, 12))
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .show()
                )
            }
            24 -> activity.choosePhone()
            25 -> activity.connect(true, false)
            26 -> activity.render()
            27 -> {
                // The attempt count, brokenUntilMs and the announced flag are all reset before a
                // phone is chosen, so the new choice starts from a cleared RetryWindow.
                RetryWindow.attemptsInWindow = 0
                RetryWindow.brokenUntilMs = 0L
                RetryWindow.announced = false
                activity.choosePhone()
            }
            28 -> activity.startActivity(Intent(activity, HeadUnitCheckActivity::class.java))
            else -> activity.openSettingsPage(SystemSettingsShortcuts.Page.BLUETOOTH)
        }
        return Unit
    }
}
