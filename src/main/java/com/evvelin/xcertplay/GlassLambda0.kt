package com.evvelin.xcertplay

import com.carup.car.R

/** The name of an audio channel: 0 is the default channel, 1 to 10 are numbered. */
class GlassLambda0(private val activity: DiPlayActivity) : (Int) -> CharSequence {
    override fun invoke(channel: Int): CharSequence =
        if (channel <= 0) activity.getString(R.string.audio_channel_default) else activity.getString(R.string.audio_channel_n, channel)
}
