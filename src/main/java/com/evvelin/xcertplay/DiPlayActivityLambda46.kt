/*
 * Runs one of many actions of a DiPlayActivity, picked by the kind fixed at construction. Most
 * kinds open a system settings page, start a diagnostic export, show a help or input dialog, or
 * start or retry a connection. Each kind hands its work to activity methods or to other callback
 * objects built here with their own kind numbers. Only kind 18 returns a value of its own; every
 * other kind returns Unit.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.p2p.WifiP2pManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Toast
import androidx.core.view.ViewCompat
import com.carup.car.R
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.compat.closeCompat
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.network.Ipv6RouteRepair
import com.evvelin.xcertplay.network.NetworkAdbPersistence
import com.evvelin.xcertplay.usbbt.UsbBtSettings

class DiPlayActivityLambda46(private val activity: DiPlayActivity, private val kind: Int) : () -> Any? {
    override operator fun invoke(): Any? {
        when (kind) {
            0 -> {
                // A null manager means the device has no Wi-Fi Direct service, so the user only
                // gets a toast.
                val manager = activity.systemService(WifiP2pManager::class.java)
                if (manager == null) {
                    Toast.makeText(activity, activity.getString(R.string.this_head_unit_does_not_support_wi_fi_direct), Toast.LENGTH_SHORT).show()
                } else {
                    // The channel uses the main looper, so the group-info reply arrives on the UI
                    // thread; the listener receives this channel and manager.
                    val channel = manager.initialize(activity, activity.mainLooper, null)
                    try {
                        manager.requestGroupInfo(channel, DiPlayActivityLambda140(channel, manager, activity))
                    } catch (e: SecurityException) {
                        // requestGroupInfo can throw SecurityException when nearby-device or
                        // location permission is missing; the channel is closed only on this path,
                        // and the user is shown which permission to grant.
                        channel.closeCompat()
                        val title = activity.getString(R.string.wireless_permissions)
                        val body = activity.getString(R.string.allow_nearby_devices_and_on_older_android_versions_locatio)
                        activity.permissionHelp(title, body, null)
                    }
                }
            }
            1 -> activity.openSettingsPage(SystemSettingsShortcuts.Page.APP_INFO)
            2 -> activity.openSettingsPage(SystemSettingsShortcuts.Page.SOUND)
            3 -> activity.openSettingsPage(SystemSettingsShortcuts.Page.DEVELOPER)
            4 -> {
                // Without a vendor autostart screen, fall back to the app's details page.
                val intent = AutostartSettings.vendorIntent(activity)
                    ?: Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.openSystem(intent)
            }
            // The dialog is shown first and then passed to tallButtons; Save and View are kinds 16
            // and 17 of DiPlayActivityLambda5.
            5 -> activity.tallButtons(Appearance.dialog(activity).setTitle(activity.getString(R.string.save_diagnostic_report)).setMessage(activity.getString(R.string.diag_save_body)).setPositiveButton(activity.getString(R.string.save), DiPlayActivityLambda5(activity, 16)).setNeutralButton(activity.getString(R.string.diag_view_on_screen), DiPlayActivityLambda5(activity, 17)).setNegativeButton(activity.getString(R.string.cancel), null).show())
            // Each export gets a tag and two DiPlayActivityLambda10 callbacks, with kinds that
            // differ per export.
            6 -> activity.runDiagnosticExport("renbedor-diag-view", DiPlayActivityLambda10(activity, 19), DiPlayActivityLambda10(activity, 20))
            7 -> activity.runDiagnosticExport("renbedor-diag-http", DiPlayActivityLambda10(activity, 21), DiPlayActivityLambda10(activity, 22))
            8 -> {
                // The report file name is made once before the export, so the USB callback gets
                // that same name.
                val fileName = DiPlayActivity.reportFileName()
                activity.runDiagnosticExport("renbedor-diag-usb", DiPlayActivityLambda108(fileName, 1, activity), DiPlayActivityLambda10(activity, 23))
            }
            // USB Bluetooth counts as ready only when external Bluetooth is on and an adapter is
            // present; only then does the dialog name the device and add the pair button.
            9 -> {
                val usbBtReady = activity.externalBtOn() && activity.usbBluetoothAdapterPresent()
                val builder = Appearance.dialog(activity)
                    .setTitle(activity.getString(R.string.wireless_connection_help))
                    .setMessage(if (usbBtReady) activity.getString(R.string.usb_bt_ready, UsbBtSettings.name(activity)) else activity.getString(R.string.pair_your_iphone_with_the_car_s_bluetooth_keep_wi_fi_on_an))
                if (usbBtReady) builder.setNegativeButton(activity.getString(R.string.wl_pair), DiPlayActivityLambda5(activity, 18))
                builder.setPositiveButton(activity.getString(R.string.got_it), null).setNeutralButton(activity.getString(R.string.reset_carplay_wi_fi), DiPlayActivityLambda5(activity, 19)).show()
            }
            10 -> {
                // render reads systemShortcutsOpen, so the flag must flip before the redraw.
                activity.systemShortcutsOpen = !activity.systemShortcutsOpen
                activity.render()
            }
            11 -> activity.openSettingsPage(SystemSettingsShortcuts.Page.SETTINGS)
            12 -> activity.openSettingsPage(SystemSettingsShortcuts.Page.WIFI)
            13 -> activity.openSettingsPage(SystemSettingsShortcuts.Page.TETHER)
            14 -> activity.openCarWifiSettings()
            15 -> {
                val onSaved = DiPlayActivityLambda13(activity, 8)
                val columnRoot = activity.column()
                columnRoot.setPadding(activity.dp(24), activity.dp(12), activity.dp(24), activity.dp(12))
                columnRoot.addView(activity.label(activity.getString(R.string.copy_these_from_the_car_s_hotspot_settings_use_5_ghz_if_av), 16, Glass.current.muted, false))
                val ssidView = EditText(activity)
                ssidView.hint = activity.getString(R.string.hotspot_name)
                // The SSID field starts from the stored SSID; the passphrase field starts from the
                // saved manual passphrase, or empty when none is saved.
                ssidView.setText(activity.storedSsid())
                ssidView.setSingleLine()
                val passView = EditText(activity)
                passView.hint = activity.getString(R.string.hotspot_password)
                val value2 = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getString("manual_hotspot_passphrase", null) ?: ""
                passView.setText(value2)
                passView.setSingleLine()
                passView.inputType = 129
                ssidView.imeOptions = 268435461
                passView.imeOptions = 268435462
                // The two editor-action listeners link the fields, so the keyboard action in the
                // name field leads on to the password field.
                ssidView.setOnEditorActionListener(DiPlayActivityLambda285(passView))
                passView.setOnEditorActionListener(DiPlayActivityLambda286(passView, ssidView, activity))
                columnRoot.addView(ssidView)
                columnRoot.addView(passView)
                val checkBox = CheckBox(activity)
                checkBox.text = activity.getString(R.string.show_password)
                // The checkbox listener gets the password field, so it can switch whether the
                // password is shown.
                checkBox.setOnCheckedChangeListener(DiPlayActivityLambda275(1, passView))
                columnRoot.addView(checkBox)
                val errorView = activity.label("", 14, Glass.current.warning, false)
                // A polite live region lets screen readers announce the error label when its text
                // changes.
                ViewCompat.setAccessibilityLiveRegion(errorView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE)
                columnRoot.addView(errorView)
                val builder = Appearance.dialog(activity).setTitle(activity.getString(R.string.car_hotspot_details))
                val scrollView = ScrollView(activity)
                scrollView.addView(columnRoot)
                // The positive button gets no listener at creation; the on-show listener set next
                // receives the built dialog, both fields, the error label and the onSaved
                // callback, so Save can be handled once the dialog exists.
                val positiveResult = builder.setView(scrollView).setPositiveButton(activity.getString(R.string.save_details), null).setNegativeButton(activity.getString(R.string.cancel), DiPlayActivityLambda288(passView, ssidView, activity)).setNeutralButton(activity.getString(R.string.hide_keyboard), null).create()
                positiveResult.setOnShowListener(DiPlayActivityLambda289(positiveResult, passView, ssidView, errorView, onSaved, activity))
                positiveResult.show()
                // The app's layout direction is applied after show, once the dialog's views exist.
                Appearance.followAppDirection(positiveResult)
            }
            16 -> activity.openCarClientWifiSettings()
            17 -> activity.installStaged("install now, CarPlay stopped")
            // Only this kind returns the result of openAdb as the value of invoke.
            18 -> return Ipv6RouteRepair.openAdb(activity, false, NetworkAdbPersistence.PORT)
            19 -> activity.openCarWifiSettings()
            20 -> activity.openCarClientWifiSettings()
            // Does the same as kind 7: the same tag and the same callback kinds.
            21 -> activity.runDiagnosticExport("renbedor-diag-http", DiPlayActivityLambda10(activity, 21), DiPlayActivityLambda10(activity, 22))
            22 -> activity.connect(true, false)
            23 -> {
                // The home screen is opened first, so the retry runs from there.
                activity.go("home")
                activity.onRowAction(ConnectionUi.RowAction.RETRY)
            }
            24 -> activity.startWheelWizard(null)
            25 -> activity.go("settings")
            26 -> activity.connect(false, false)
            27 -> activity.requestWriteSettingsIfNeeded()
            28 -> activity.openCarWifiSettings()
            else -> {
                // Put the cluster map marker back on its first step and reconnect.
                activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putInt("cluster_marker_horizontal_step", 0.coerceIn(CarPlayClusterDisplay.horizontalSteps)).apply()
                // coerceIn clamps 0 into each step range, so a range holding 0 stores 0 and a
                // range of, say, 2..6 would store 2.
                activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putInt("cluster_marker_vertical_step", 0.coerceIn(CarPlayClusterDisplay.verticalSteps)).apply()
                activity.render()
                // The marker steps are saved and the screen redrawn before the reconnect, so both
                // show the reset position.
                activity.reconnectForClusterMap()
            }
        }
        // Every kind except 18 ends here and returns Unit, so callers expecting Any? always get a
        // non-null value.
        return Unit
    }
}
