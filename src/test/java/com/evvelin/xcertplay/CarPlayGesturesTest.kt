/*
 * Feeds finger snapshots to CarPlayGestures.decide and checks each Decision together with the
 * state and deadline it leaves behind. Each test has its own gestures instance, so calls within
 * one test build on each other: a later move or added finger is judged against the earlier down.
 * The same metrics are used for every case.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.CarPlayGestures.Action
import com.evvelin.xcertplay.CarPlayGestures.Decision
import com.evvelin.xcertplay.CarPlayGestures.Finger
import com.evvelin.xcertplay.CarPlayGestures.Phase
import org.junit.Assert.assertEquals
import org.junit.Test

class CarPlayGesturesTest {
    private val gestures = CarPlayGestures(CarPlayGestures.Metrics(80f, 16f, 100f, 150f, 60f, 10f))

    /**
     * Every call passes 1000 as the time, so the deadline of 2500 checked below lies 1500 after
     * it.
     */
    private fun decide(phase: Phase, vararg fingers: Finger) = gestures.decide(phase, arrayListOf(*fingers), 1000L)

    @Test
    fun topEdgeHoldWaitsForTheTimerAndLowerTouchesPass() {
        assertEquals(Decision(Action.HOLD, "top edge"), decide(Phase.DOWN, Finger(0, 50f, 5f)))
        assertEquals(2500L, gestures.deadline)
        assertEquals(CarPlayGestures.State.EDGE_HOLD, gestures.state)
        assertEquals(Decision(Action.FORWARD, null), decide(Phase.DOWN, Finger(0, 50f, 300f)))
    }

    @Test
    fun twoFingerSwipeDownFromTheTopOpensTheMenuAndSwallowsTheRest() {
        assertEquals(Action.HOLD, decide(Phase.DOWN, Finger(0, 50f, 40f)).action)
        assertEquals(Action.HOLD, decide(Phase.POINTER_DOWN, Finger(0, 50f, 40f), Finger(1, 150f, 40f)).action)
        assertEquals(Action.OPEN_MENU, decide(Phase.MOVE, Finger(0, 50f, 150f), Finger(1, 150f, 150f)).action)
        // Once the menu has opened, the rest of the same swipe is dropped rather than forwarded.
        assertEquals(Action.DROP, decide(Phase.MOVE, Finger(0, 50f, 200f), Finger(1, 150f, 200f)).action)
    }

    @Test
    fun threeFingersReleaseCarPlay() {
        decide(Phase.DOWN, Finger(0, 100f, 300f))
        assertEquals(
            Decision(Action.RELEASE_CARPLAY, "three fingers"),
            decide(Phase.POINTER_DOWN, Finger(0, 100f, 300f), Finger(1, 200f, 300f), Finger(2, 300f, 300f)),
        )
    }
}
