/*
 * Tests the planner that picks which Bluetooth route to try first and which to keep as fallback.
 * It also checks the reason a route was skipped and whether to ask for USB permission. Every input
 * comes from one helper with the positional flags fixed, so each test varies only the car's
 * Bluetooth, the dongle state, the trigger and the remembered route.
 */
package com.evvelin.xcertplay.orchestration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WirelessRoutePlanTest {
    /**
     * The four booleans stay the same in every test, so only the named arguments affect the
     * outcome.
     */
    private fun input(
        car: CarBt,
        dongle: DongleState,
        trigger: RouteTrigger = RouteTrigger.TAP,
        remembered: WirelessBtRoute? = null,
    ) = WirelessRoutePlan.Input(remembered, car, dongle, true, trigger, true, false, true)

    @Test
    fun aVendorStackSendsTheHandoffToTheDongleAndSaysWhy() {
        // A VENDOR car stack rules out the car route and records CAR_VENDOR_STACK. That leaves the
        // ready dongle first, with no fallback.
        val plan = WirelessRoutePlan.plan(input(CarBt.VENDOR, DongleState.READY))
        assertEquals(WirelessBtRoute.USB_DONGLE, plan.first)
        assertEquals(WirelessRoutePlan.Skip.CAR_VENDOR_STACK, plan.skipped)
        assertNull(plan.fallback)
    }

    @Test
    fun theRememberedRouteGoesFirstWhileBothWork() {
        // When both routes are usable, the remembered dongle goes first and car Bluetooth becomes
        // the fallback.
        val plan = WirelessRoutePlan.plan(input(CarBt.USABLE, DongleState.READY, remembered = WirelessBtRoute.USB_DONGLE))
        assertEquals(WirelessBtRoute.USB_DONGLE, plan.first)
        assertEquals(WirelessBtRoute.CAR_BLUETOOTH, plan.fallback)
    }

    @Test
    fun donglePermission_isAskedOnATapButNotAtBoot() {
        assertTrue(WirelessRoutePlan.plan(input(CarBt.OFF, DongleState.NOT_ALLOWED)).askPermission)
        // At boot a NOT_ALLOWED dongle is not asked for. With car Bluetooth off, the plan ends
        // with "no usable route".
        val boot = WirelessRoutePlan.plan(input(CarBt.OFF, DongleState.NOT_ALLOWED, RouteTrigger.BOOT))
        assertFalse(boot.askPermission)
        assertEquals("no usable route", boot.reason)
    }
}
