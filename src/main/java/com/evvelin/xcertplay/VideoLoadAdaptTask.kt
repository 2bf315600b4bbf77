package com.evvelin.xcertplay

import com.evvelin.xcertplay.media.VideoLoadGuard

// Calls adaptVideoLoad with its third argument fixed by the variant: true for 0, false otherwise.
internal class VideoLoadAdaptTask(
    private val activity: CarPlayHostActivity,
    private val index: Int,
    private val adaptation: VideoLoadGuard.Adaptation,
    private val count: Int,
    private val allowed: Boolean,
    private val classId: Int,
) : Runnable {
    /**
     * Any classId other than 0, including negative values, takes the false branch.
     */
    override fun run() {
        when (classId) {
            0 -> activity.adaptVideoLoad(index, adaptation, true, count, allowed)
            else -> activity.adaptVideoLoad(index, adaptation, false, count, allowed)
        }
    }
}
