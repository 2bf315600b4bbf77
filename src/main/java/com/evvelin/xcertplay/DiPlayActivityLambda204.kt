/*
 * Deferred settings actions selected by variant. Variants 0 and 1 open the channel picker for
 * navigation and media audio, starting from the stored channel. They hand the choice to
 * DiPlayActivityExternalSyntheticLambda246 together with the shared dialog holder and the
 * selection callback. Any other variant builds and shows a Bluetooth unpair confirmation for the
 * given address, and its confirm button runs the unpair action.
 */
package com.evvelin.xcertplay

import com.carup.car.R
import com.evvelin.xcertplay.usbbt.BdAddr
import java.lang.ref.WeakReference

internal class DiPlayActivityLambda204(private val first: Any?, private val second: Any?, private val third: Any?, private val variant: Int) : () -> Unit {
    override fun invoke() {
        when (variant) {
            0 -> {
                val activity = first as DiPlayActivity
                val dialog = second as kotlin.jvm.internal.Ref.ObjectRef<*>
                val onSelected = third as GlassLambda0
                // A stored channel outside 0..10, for example 12, falls back to 0 so the picker
                // starts on a valid entry.
                val current = activity.getSharedPreferences("xcertplay_airplay", 0).getInt("navigation_audio_channel", 0).takeIf { it in 0..10 } ?: 0
                // This differs from the media branch only in the preference key, the label, the
                // boolean flag and handler variant 1 instead of 0.
                activity.showChannelDialog(activity.getString(R.string.contrib_audio_home_nav_channel_label), current, true, DiPlayActivityExternalSyntheticLambda246(activity, current, dialog, onSelected, 1))
            }

            1 -> {
                val activity = first as DiPlayActivity
                val dialog = second as kotlin.jvm.internal.Ref.ObjectRef<*>
                val onSelected = third as GlassLambda0
                val current = activity.getSharedPreferences("xcertplay_airplay", 0).getInt("media_audio_channel", 0).takeIf { it in 0..10 } ?: 0
                activity.showChannelDialog(activity.getString(R.string.contrib_audio_home_media_channel_label), current, false, DiPlayActivityExternalSyntheticLambda246(activity, current, dialog, onSelected, 0))
            }

            else -> {
                val kit = first as DiPlayActivitySettingsKit
                val addr = second as BdAddr
                val displayName = third as String
                val appContext = kit.context.applicationContext
                val dialog = Appearance.dialog(kit.context)
                    .setTitle(kit.context.getString(R.string.bt273_unpair_q, displayName))
                    .setMessage(kit.context.getString(R.string.bt273_unpair_body))
                    .setPositiveButton(kit.context.getString(R.string.bt273_confirm), DiPlayActivityExternalSyntheticLambda254(addr, kit, kit.context, appContext, 2))
                    .setNegativeButton(kit.context.getString(R.string.bt273_deny), null)
                    .create()
                // The dismiss listener uses variant 1 of WifiModeDismissListener with this dialog.
                dialog.setOnDismissListener(WifiModeDismissListener(1, dialog))
                // The dialog is kept as a weak reference so the settings page can reach the open
                // dialog without holding it in memory after it closes.
                ExternalBluetoothSettingsPage.unpairDialog = WeakReference(dialog)
                dialog.show()
            }
        }
    }
}
