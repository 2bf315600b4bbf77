/*
 * Checks how ConnectionError maps each SetupProblem to a code and that no two problems share one.
 * It also checks how reasonEvidence builds a reason from a code and what was seen.
 */
package com.evvelin.xcertplay.orchestration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionErrorTest {
    @Test
    fun everyProblemHasACodeAndReasonsAppendWhatWasSeen() {
        assertEquals("WD-21-NO-TCP", ConnectionError.codeOf(SetupProblem.WIRED_NO_TCP))
        assertEquals("WL-36-NO-TCP", ConnectionError.codeOf(SetupProblem.WIRELESS_JOINED_NO_TCP))
        // A set drops duplicates, so equal sizes mean every problem's code is distinct.
        assertEquals(SetupProblem.entries.size, SetupProblem.entries.map { ConnectionError.codeOf(it) }.toSet().size)
        assertEquals("Bluetooth name empty (hci0)", ConnectionError.reasonEvidence("BT-05-NAME", "hci0"))
        // With evidence of only spaces, CX-LOST gives a pointer to SetupProblem instead.
        assertEquals("see SetupProblem for CX-LOST", ConnectionError.reasonEvidence("CX-LOST", "  "))
        assertTrue(ConnectionError.reasonEvidence("WD-21-NO-TCP", "").contains("FIRST_TCP_TIMEOUT"))
    }
}
