/*
 * Checks what TransportEvidence.append writes under wired_transport for a service holding a
 * controller. Readable scalar fields are copied and other values become null. An owner marked
 * wireless gets only a not-applicable status.
 */
package com.renbedor.v11

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.atomic.AtomicInteger

class TransportEvidenceTest {
    /**
     * Public fields covering a boolean, an atomic counter, a list and an enum: the kinds the
     * sampler has to handle.
     */
    class Controller {
        @JvmField val closed = false
        @JvmField val wiredRunGeneration = AtomicInteger(3)
        @JvmField val wiredAcceptBaseline: Any = listOf("not a scalar")
        @JvmField val phase = HotspotSettingsPolicy.Panel.MANUAL
    }

    class Service {
        @JvmField val controller = Controller()
    }

    @Test
    fun wiredSamplesOnlyScalarsAndWirelessIsNotApplicable() {
        val wired = JSONObject()
        TransportEvidence.append(wired, Service())
        val out = wired.getJSONObject("wired_transport")
        assertTrue(out.getBoolean("controller_present"))
        assertEquals(3, out.getInt("wiredRunGeneration"))
        // A list is not a scalar, so it is written as JSON null; the enum below is written by its
        // name.
        assertTrue(out.isNull("wiredAcceptBaseline"))
        assertEquals("MANUAL", out.getString("phase"))
        assertFalse(out.getBoolean("service_present"))
        assertEquals("field_sample_non_atomic", out.getString("sample_status"))

        // With wireless set on the owner, the controller is not sampled at all.
        val wireless = JSONObject().put("wireless", true)
        TransportEvidence.append(wireless, Service())
        assertEquals("not_applicable_wireless",
            wireless.getJSONObject("wired_transport").getString("sample_status"))
    }
}
