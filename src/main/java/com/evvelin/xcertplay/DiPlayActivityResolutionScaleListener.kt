/*
 * Maps a seek bar to a display scale in tenths, from 6 to 10, and refreshes the caption on every
 * change. It persists the scale to shared preferences, waiting until the touch ends while the user
 * drags. A saved change during an active background session offers a reconnect.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.widget.SeekBar
import android.widget.TextView
import com.carup.car.R

class ResolutionScaleListener(private val view: TextView, private val activity: DiPlayActivity): SeekBar.OnSeekBarChangeListener {
        var tracking = false

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Progress 0 gives 6 and progress 4 gives 10; anything larger is clamped, so progress
            // 7 still gives 10.
            val scale = (progress + 6)
                .coerceIn(6, 10)
            (view as TextView).text = activity.resolutionScaleCaption(scale)
            if (fromUser && !tracking) save(scale)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            tracking = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            tracking = false
            val scale = (seekBar.progress + 6)
                .coerceIn(6, 10)
            save(scale)
        }

        fun save(scaleTenths: Int) {
            val old = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                .getInt("display_scale_tenths", 10)
                .coerceIn(6, 10)
            // An unchanged value returns early, with no write and no reconnect offer.
            if (scaleTenths == old) return
            activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                .putInt("display_scale_tenths", scaleTenths.coerceIn(6, 10))
                .apply()
            if (CarPlayBackgroundSession.hasSession()) {
                val label = activity.getString(R.string.resolution)
                activity.offerReconnect(label)
            }
        }
    }
