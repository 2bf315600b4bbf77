package com.evvelin.xcertplay

import com.evvelin.xcertplay.ConnectionSteps.Ev
import com.evvelin.xcertplay.ConnectionSteps.Mark
import com.evvelin.xcertplay.ConnectionSteps.Route
import org.junit.Assert.assertEquals
import org.junit.Test

class ConnectionStepsTest {

    @Test
    fun stepFollowsEvidenceNeverGoesBackAndMarksMissingCheckpointsWhenStuck() {
        // Wi-Fi joined and the car found: the session step (4) is next.
        assertEquals(4, ConnectionSteps.current(true, setOf(Ev.JOINED, Ev.FOUND_CAR), Route.ANY, 1, 1))
        // A step already shown is kept, and the result stays within the six steps.
        assertEquals(5, ConnectionSteps.current(true, emptySet(), Route.ANY, 2, 5))
        assertEquals(6, ConnectionSteps.current(false, Ev.values().toSet(), Route.ANY, 1, 9))

        val ev = setOf(Ev.SESSION)
        assertEquals(List(4) { Mark.DONE }, ConnectionSteps.marks(false, ev, Route.ANY, 5, false, false))
        assertEquals(
            listOf(Mark.DONE, Mark.NO_EVIDENCE, Mark.NO_EVIDENCE, Mark.DONE),
            ConnectionSteps.marks(true, ev, Route.ANY, 5, true, false),
        )
        assertEquals(emptyList<Mark>(), ConnectionSteps.marks(true, ev, Route.ANY, 0, false, true))
    }
}
