/*
 * Each invoke runs one settings action selected by classId. Most actions change static state in
 * QrBitmap or ExternalBluetoothSettingsPage and then call settingsKit.render(), so the page
 * redraws from that state. The hotspot save path validates the draft name and password before
 * QrBitmap.start.
 */
package com.evvelin.xcertplay

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log

import com.carup.car.R
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import com.evvelin.xcertplay.update.MiniJson
import com.evvelin.xcertplay.usbbt.UsbBtSettings

/**
 * Button actions of the settings pages (hotspot, USB Bluetooth receiver, car Wi-Fi), picked by [classId].
 */
class WifiModeThunk(
  val  settingsKit: DiPlayActivitySettingsKit,
  private val classId: Int
) : () -> Unit {

  override fun invoke() {
    when (classId) {
        0 -> {
        QrBitmap.passwordShown = !QrBitmap.passwordShown; settingsKit.render()
      }

        1 -> settingsKit.activity.showReceiverHelp()

        2 -> settingsKit.activity.showReceiverHelp()

        3 -> ExternalBluetoothSettingsPage.switchOn(settingsKit)

        4 -> settingsKit.activity.openSettingsPage(SystemSettingsShortcuts.Page.BLUETOOTH)

        5 -> ExternalBluetoothSettingsPage.restart(settingsKit)

        6 -> {
        Log.i("xcertplay-boot", "usb bt receiver: the person replugged it; opening again")
        ExternalBluetoothSettingsPage.restartTried = false
        ExternalBluetoothSettingsPage.restart(settingsKit)
      }

        7 -> run {
        // A null draft counts as empty, and trimming makes a whitespace-only name fail with
        // "BT-05-NAME".
        val name = (ExternalBluetoothSettingsPage.draftName ?: "").trim()
        val err = if (name.isBlank()) "BT-05-NAME" else null
        when (err) {
          null -> {
            val activity = settingsKit.activity
            // commit writes synchronously, so the name is stored before the background rename
            // starts.
            UsbBtSettings.prefs(activity).edit().putString("name", name.trim()).commit()
            ExternalBluetoothSettingsPage.draftName = name; ExternalBluetoothSettingsPage.failure = null
            activity.toast(activity.getString(R.string.hs273_done_save)); settingsKit.render()
            ExternalBluetoothSettingsPage.background("settings-usb-bt-rename") {
              ExternalBluetoothStringAction(name, 0).invoke()
            }
          }
          else -> {
            // The error is shown on the next render through failure.
            ExternalBluetoothSettingsPage.failure = MiniJson.Parser(R.string.hs273_fail_save, err); settingsKit.render()
          }
        }
      }

        8 -> run {
        val context = settingsKit.activity
        // Any launch failure, such as no activity handling the intent, shows a toast instead.
        runCatching {
          context.startActivity(
            Intent(
              Settings.ACTION_MANAGE_WRITE_SETTINGS,
              Uri.parse("package:" + context.packageName),
            ),
          )
        }.onFailure { settingsKit.activity.toast(context.getString(R.string.open_this_setting_from_your_car_s_settings_app)) }
      }

        9 -> settingsKit.render()

        10 -> {
        QrBitmap.start(settingsKit, HotspotSettingsPage.Kind.OFF, false)
      }

        11 -> {
        QrBitmap.start(settingsKit, HotspotSettingsPage.Kind.SAVE, false)
      }

        12 -> {
        QrBitmap.showPassword = !QrBitmap.showPassword; settingsKit.render()
      }

        13 -> {
        // The new password is shown at once, and dropStaleResult runs before the redraw.
        QrBitmap.draftPassword = RenbeDorHotspotName.generatePassword(); QrBitmap.showPassword = true
        QrBitmap.dropStaleResult(); settingsKit.render()
      }

        // The whole case does nothing while QrBitmap.running is non-null.
        14 -> if (QrBitmap.running == null) {
        val name = (QrBitmap.draftName ?: "").trim()
        val pw = QrBitmap.draftPassword ?: ""
        // Name: 1..32 UTF-8 bytes without NUL; password: 8..63 chars without NUL.
        val problem = when {
          // The name is checked first, so when both are bad the result is HS-03-NAME; 11
          // three-byte characters make 33 bytes and fail despite being 11 characters.
          name.isBlank() || name.toByteArray(Charsets.UTF_8).size > 32 || name.contains('\u0000') -> "HS-03-NAME"
          // The password must be 8 to 63 characters.
          pw.length < 8 || pw.length >= 64 || pw.contains('\u0000') -> "HS-02-PW"
          else -> null
        }
        if (problem != null) {
          // Records a failed SAVE result with the problem code and sets reveal before redrawing.
          QrBitmap.result = HotspotSettingsPage.Result(false, HotspotSettingsPage.Kind.SAVE, problem, false)
          QrBitmap.reveal = true; settingsKit.render()
        } else if (QrBitmap.carPlayUsesHotspot()) {
          // Here start runs only through the second callback given to confirmCarPlay; the first
          // does nothing.
          QrBitmap.confirmCarPlay(settingsKit,
            {}, { QrBitmap.start(settingsKit, HotspotSettingsPage.Kind.SAVE, false) })
        } else {
          QrBitmap.start(settingsKit, HotspotSettingsPage.Kind.SAVE, false)
        }
      }

        else -> {
        // Confirm before creating a new car Wi-Fi; with a running CarPlay session the message says so too.
        val act = settingsKit.activity
        val msg = buildString {
          append(act.getString(R.string.car_wifi_new_body))
          if (CarPlayBackgroundSession.hasSession()) {
            append("\n"); append(act.getString(R.string.car_wifi_new_body_session))
          }
        }
        // show() returns the dialog handed to tallButtons; the positive button calls
        // proceedCreateHotspot and the negative one only closes.
        act.tallButtons(
          Appearance.dialog(act)
            .setTitle(act.getString(R.string.car_wifi_new_title))
            .setMessage(msg)
            .setPositiveButton(act.getString(R.string.car_wifi_new_confirm)) { _, _ ->
              act.proceedCreateHotspot()
            }
            .setNegativeButton(act.getString(R.string.cancel), null).show(),
        )
      }
    }
  }


}
