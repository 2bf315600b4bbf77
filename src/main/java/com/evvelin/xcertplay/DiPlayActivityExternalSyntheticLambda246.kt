/*
 * Handles a chosen audio channel, for media when classId is 0 and for navigation otherwise. If the
 * value differs from the current channel, it saves it, relabels the row through the given
 * formatter, re-renders and offers a reconnect. Picking the current channel again does nothing.
 */
package com.evvelin.xcertplay

import android.content.Context.MODE_PRIVATE
import android.widget.TextView
import kotlin.jvm.internal.Ref

@Suppress("FunctionName")
class DiPlayActivityExternalSyntheticLambda246(
    val activity: DiPlayActivity,
    val currentChannel: Int,
    val control: Ref.ObjectRef<*>,
    val function: Function1<*, *>,
    val classId: Int,
) : Function1<Any?, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                val value = p1 as Int
                // The holder's element is read at call time, so whichever TextView it points to
                // then is the one relabelled.
                val view = control.element as TextView
                if (value != currentChannel) {
                    activity.getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).edit()
                        .putInt("media_audio_channel", value.takeIf { it in 0..10 } ?: 0).apply()
                    view.text = (function as (Int) -> CharSequence)(value)
                    activity.render()
                    activity.offerReconnect("media audio channel")
                }
            }
            else -> {
                val value = p1 as Int
                val view = control.element as TextView
                if (value != currentChannel) {
                    activity.getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).edit()
                        .putInt("navigation_audio_channel", value.takeIf { it in 0..10 } ?: 0).apply()
                    view.text = (function as (Int) -> CharSequence)(value)
                    activity.render()
                    activity.offerReconnect("navigation audio channel")
                }
            }
        }
    }
}
