/*
 * Saves or clears the external Wi-Fi password stored under name in the "xcertplay_external_wifi"
 * preferences. The constructor's parameter order picks the case: settingsKit first saves, activity
 * first clears. Saving reads QrBitmap.externalDraft and stores it only when 8 to 63 characters
 * long, then nulls the draft and re-renders. Clearing removes the key, sets the draft to "" and
 * re-renders.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context

import com.carup.car.R

class WifiModeSaveThunk : () -> Unit {
  private val classId: Int
  private val settingsKit: DiPlayActivitySettingsKit
  private val context: Activity
  private val name: String

  constructor(
    settingsKit: DiPlayActivitySettingsKit,
    context: Activity,
    name: String
  ) {
    this.classId = 1
    this.settingsKit = settingsKit
    this.context = context
    this.name = name
  }

  constructor(
    context: Activity,
    name: String,
    settingsKit: DiPlayActivitySettingsKit
  ) {
    this.classId = 0
    this.context = context
    this.name = name
    this.settingsKit = settingsKit
  }

  override fun invoke() {
    when (classId) {
        0 -> run {
        context.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE).edit().remove(name).apply()
        QrBitmap.externalDraft = ""; settingsKit.render()
      }

        else -> {
        val pw = QrBitmap.externalDraft ?: ""
        // A null draft counts as empty and fails; a failed check only shows a toast and neither
        // saves nor re-renders.
        if (pw.length !in 8..63) {
          settingsKit.activity.toast(context.getString(R.string.hs273_cause_pw))
        } else {
          context.getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE).edit().putString(name, pw).apply()
          QrBitmap.externalDraft = null
          settingsKit.activity.toast(context.getString(R.string.hs273_done_save)); settingsKit.render()
        }
      }
    }
  }


}
