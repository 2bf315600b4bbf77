package com.evvelin.xcertplay.transport

import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.standin.Ch341BridgeStandIn
import com.evvelin.xcertplay.standin.LinuxI2cBusStandIn
import com.evvelin.xcertplay.standin.MfiCoprocessorStandIn
import com.evvelin.xcertplay.standin.StandInLinuxI2cShadow
import com.evvelin.xcertplay.standin.StandInUsbManagerShadow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The MFi scan picks the candidate address at which a coprocessor answers, on either bus. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [StandInUsbManagerShadow::class, StandInLinuxI2cShadow::class],
    instrumentedPackages = ["com.evvelin.xcertplay.transport"],
)
class MfiScanStandInTest {
    @Test
    fun behindTheCh341BridgeTheChipAt0x11IsChosen() {
        val context = RuntimeEnvironment.getApplication()
        val chip = MfiCoprocessorStandIn(0x11)
        StandInUsbManagerShadow.plugIn(context, Ch341BridgeStandIn(chip), granted = true)
        val host = Ch341UsbHost(context)
        val opened = host.open(host.devices().single()) as Ch341UsbHost.OpenResult.Connected

        // The scan runs over the I2C transport of the opened bridge session.
        val client = ObjectsCompat.scan(Ch341I2cTransport(opened.session))

        assertEquals(0x11, client.address7Bit)
        assertArrayEquals(chip.certificate, client.certificate())
    }

    @Test
    fun onTheI2cBusTheChipAt0x10IsChosen() {
        val chip = MfiCoprocessorStandIn(0x10)
        // Set before the open below, so the shadowed bus answers with this chip.
        StandInLinuxI2cShadow.bus = LinuxI2cBusStandIn(chip)

        val client = ObjectsCompat.scan(UsbBluetoothHci.open("/dev/i2c-1"))

        assertEquals(0x10, client.address7Bit)
        assertEquals(3, client.protocolMajor())
        // A 32-byte challenge of the bytes 0..31 must come back as a 64-byte signature.
        assertEquals(64, client.signChallenge(ByteArray(32) { it.toByte() }).size)
    }
}
