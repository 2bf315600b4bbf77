package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.ChangeCallback
import com.evvelin.xcertplay.airplay.VideoInCar
import com.evvelin.xcertplay.media.ParkedReader
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoInCarGateTest {
    /** Closing the gate takes the answer back: video is no longer allowed, whoever set it. */
    @Test
    fun closeTakesTheAnswerBack() {
        val gate = VideoInCarGate(ParkedReader { true }, ChangeCallback { })
        VideoInCar.allowed = true
        gate.close()
        assertTrue(gate.closed)
        assertFalse(VideoInCar.allowed)
    }
}
