/*
 * Converts a system volume-change broadcast into a CarPlay music gain: music changes map to full
 * gain, while other streams, handled only in normal audio mode and excluding system and DTMF, map
 * their step onto a 0 to -40 dB curve. The stream is remembered in preferences before the gain
 * goes to the follower.
 */
package com.evvelin.xcertplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import com.evvelin.xcertplay.media.KeyVolumeFollower
import kotlin.math.pow

/** Turns a phone volume change into a CarPlay music gain and hands it to [KeyVolumeFollower.onGain]. */
internal class KeyVolumeBroadcastReceiver(private val follower: KeyVolumeFollower) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val am = follower.audio
        intent ?: return
        val stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
        val newLevel = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)
        // A missing AudioManager or a failing read, for example for stream -1, ends handling here.
        val max = runCatching { am?.getStreamMaxVolume(stream) }.getOrNull() ?: return
        val normalMode = runCatching { am != null && am.mode == AudioManager.MODE_NORMAL }.getOrDefault(false)
        var gain: Float? = null
        if (newLevel >= 0 && max > 0) {
            if (stream == AudioManager.STREAM_MUSIC) {
                // Music stream changes always send unity gain.
                gain = 1f
            } else if (normalMode && stream != AudioManager.STREAM_SYSTEM && stream != AudioManager.STREAM_DTMF) {
                // 0 dB at the top step down to -40 dB at the lowest non-zero step; silent at zero.
                gain = when {
                    newLevel <= 0 -> 0f
                    // Linear in dB between the lowest and top steps: with max 15 and level 8, (7 ×
                    // -40 / 14) = -20 dB, and 10^(-20/20) gives 0.1; level 1 gives -40 dB, or
                    // 0.01.
                    newLevel < max -> 10.0.pow((max - newLevel) * -40.0 / (max - 1).coerceAtLeast(1) / 20.0).toFloat()
                    else -> 1f
                }
            }
        }
        // Streams that fit neither branch, or broadcasts without a level, send nothing and are not
        // logged.
        val gainToCar = gain ?: return
        Log.i("DiPlay-KeyVolume",
            "volume stream=$stream index=$newLevel/$max -> CarPlay music gain=%.3f".format(gainToCar))
        runCatching {
            follower.app.getSharedPreferences("free_auto_key_volume", Context.MODE_PRIVATE).edit().putInt("last_stream", stream).apply()
        }
        follower.onGain(stream, gainToCar)
    }
}
