/*
 * Plain JVM tests of HeadUnitCheck's rules for findings and the overall verdict, built from
 * hand-made Inputs without Android. A helper fills the long positional Inputs constructor with
 * values that judge GOOD and exposes only the six fields the tests change. findings turns Inputs
 * into a list of titled findings, and verdict folds that list into a single Status.
 */
package com.evvelin.xcertplay

import com.carup.car.R
import com.evvelin.xcertplay.HeadUnitCapabilities.Status
import com.evvelin.xcertplay.compat.BluetoothStack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HeadUnitCheckTest {
    /**
     * Arguments go to Inputs by position, so their order must match the constructor. The Bluetooth
     * fix is supplied only when Bluetooth is OFF, the same pairing the check expects from a real
     * reading.
     */
    private fun inputs(
        bluetooth: BluetoothStack? = BluetoothStack.ENABLED,
        avc: HeadUnitCheck.Decoder = HeadUnitCheck.Decoder.HARDWARE,
        port: HeadUnitCheck.Port = HeadUnitCheck.Port(false, null, null, null),
        wifiModes: List<HeadUnitCheck.WifiMode> = listOf(HeadUnitCheck.WifiMode.WIFI_DIRECT),
        others: List<HeadUnitCheck.OtherApp> = emptyList(),
        touch: Int = 2,
    ) = HeadUnitCheck.Inputs(true, true, null, false, false, true, null, avc, false, false, false, 0,
        bluetooth, if (bluetooth == BluetoothStack.OFF) HeadUnitFixes.Fix.BLUETOOTH else null,
        HeadUnitCheck.Dongle.NONE, null, null, true, 1, true, wifiModes, wifiModes.firstOrNull(), true, true,
        port, others, true, true, null, false, false, touch, 34, "14", 34, null, null, null, false, false, 34, null)

    /**
     * first throws if no finding has that title, so a missing finding fails the test.
     */
    private fun find(i: HeadUnitCheck.Inputs, title: Int) = HeadUnitCheck.findings(i).first { it.title.id == title }

    @Test
    fun verdictsFromInputs() {
        // The defaults must judge GOOD, so each changed field below is alone in causing its
        // status.
        assertEquals(Status.GOOD, HeadUnitCheck.verdict(HeadUnitCheck.findings(inputs())))
        // Bluetooth off is a warning with the Bluetooth fix.
        val off = find(inputs(bluetooth = BluetoothStack.OFF), R.string.chk_bluetooth)
        assertEquals(Status.WARN, off.status)
        assertEquals(HeadUnitFixes.Fix.BLUETOOTH, off.fix)
        // No Bluetooth stack and no dongle, no decoder, no Wi-Fi mode, no touch: each is BAD.
        assertEquals(Status.BAD, find(inputs(bluetooth = BluetoothStack.ABSENT), R.string.chk_bluetooth).status)
        assertEquals(Status.BAD, find(inputs(avc = HeadUnitCheck.Decoder.NONE), R.string.chk_video).status)
        assertEquals(Status.BAD, find(inputs(wifiModes = emptyList()), R.string.chk_wifi).status)
        // Touch 0 is checked through the overall verdict: a single BAD finding makes the verdict
        // BAD.
        assertEquals(Status.BAD, HeadUnitCheck.verdict(HeadUnitCheck.findings(inputs(touch = 0))))
        // Port 7000 held by another app names the holder and the free port; held by us is fine.
        val taken = find(inputs(port = HeadUnitCheck.Port(true, 10123, "Other", 7100)), R.string.chk_port)
        assertEquals(Status.BAD, taken.status)
        // The detail's arguments are the holder's name and then the free port, 7100.
        assertEquals(listOf("Other", "7100"), taken.detail.args.toList())
        // A held port with no holder name and no other port judges GOOD.
        assertEquals(Status.GOOD, find(inputs(port = HeadUnitCheck.Port(true, 10001, null, null)), R.string.chk_port).status)
        // A running projection app is a warning, an installed one only information.
        val apps = listOf(HeadUnitCheck.OtherApp("A", "a", true), HeadUnitCheck.OtherApp("B", "b", null))
        // Findings keep the order of the apps, so the running app ("A", true) gives WARN and the
        // app with null gives INFO.
        assertEquals(listOf(Status.WARN, Status.INFO),
            HeadUnitCheck.findings(inputs(others = apps)).filter { it.title.id == R.string.chk_other_app }.map { it.status })
        assertNull(find(inputs(), R.string.chk_wifi).fix)
    }
}
