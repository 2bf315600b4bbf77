/*
 * Dismiss listener that clears one static dialog or presentation slot chosen by classId. Each case
 * compares by identity, so the slot is emptied only if it still holds this object, and a
 * replacement stored later survives. The last case also clears GenericClusterPlaceholder.owner.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.DialogInterface

import kotlin.jvm.internal.Ref

class WifiModeDismissListener : DialogInterface.OnDismissListener {
  private val classId: Int
  private val first: Any?

  constructor(classId: Int, first: Any?) {
    this.classId = classId
    this.first = first
  }

  override fun onDismiss(di: DialogInterface) {
    when (classId) {
        0 -> {
        val dialog = first as AlertDialog
        if (QrBitmap.bigQr?.get() === dialog) QrBitmap.bigQr = null;
      }

        1 -> run {
        val dialog = first as AlertDialog

        val currentDialog = ExternalBluetoothSettingsPage.unpairDialog?.get()
        val isSame = currentDialog === dialog

        if (isSame) ExternalBluetoothSettingsPage.unpairDialog = null;
      }

        2 -> run {
        val dialog = first as AlertDialog
        val rootDialog = QrBitmap.rootDialog
        if (rootDialog?.get() === dialog) QrBitmap.rootDialog = null;
      }

        else -> run {
        @Suppress("UNCHECKED_CAST")
        val shown = first as Ref.ObjectRef<GenericClusterPresentation>

        val currentPresentation = GenericClusterPlaceholder.presentation
        val isSame = currentPresentation === shown.element
        if (isSame) {
          GenericClusterPlaceholder.presentation = null
          GenericClusterPlaceholder.owner = null
        }
      }
    }
  }


}
