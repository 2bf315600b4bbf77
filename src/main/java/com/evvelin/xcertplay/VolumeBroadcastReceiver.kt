/*
 * Reads a stream-volume broadcast and updates the activity's per-stream snapshot. It forwards each
 * real level change as a VolumeChange to the activity's logging and volume handler.
 */
package com.evvelin.xcertplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evvelin.xcertplay.airplay.VolumeChange

/** Logs and forwards each stream volume change from the system's volume broadcast, skipping repeats of the same level. */
class VolumeBroadcastReceiver(private val activity: WheelKeysActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
        val newLevel = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)
        // When the broadcast has no previous level, the snapshot supplies it; a stream beyond the
        // snapshot gives -1.
        val previousLevel = intent.getIntExtra(
            "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE",
            activity.snapshot.getOrElse(streamType) { -1 },
        )
        // For example, with snapshot[3] = 5 and a broadcast of level 5 for stream 3, nothing
        // happens; level 6 records 6 and reports 5 → 6.
        if (streamType < 0 || newLevel < 0 || previousLevel == newLevel) return
        // Streams outside the snapshot's range are still reported but not recorded.
        if (streamType < activity.snapshot.size) activity.snapshot[streamType] = newLevel
        val change = VolumeChange(streamType, previousLevel, newLevel)
        activity.logVolume(change, "broadcast")
        activity.onVolume(VolumeChange(streamType, previousLevel, newLevel))
    }
}
