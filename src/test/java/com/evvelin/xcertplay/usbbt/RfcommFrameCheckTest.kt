package com.evvelin.xcertplay.usbbt

import android.app.Application
import com.evvelin.xcertplay.BorrowedNamesTestRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** RFCOMM frames from the phone are checked (FCS, length) before the session sees them. */
@RunWith(BorrowedNamesTestRunner::class)
@Config(application = Application::class)
class RfcommFrameCheckTest {
    @Test
    fun framesWithABadCheckOrLengthAreDroppedAndGoodOnesAnswered() {
        val app = RuntimeEnvironment.getApplication()
        val host = UsbBtHost(
            UsbBtIdentity("t", 0, 1, 1), PreferencesLinkKeyStore(app.getSharedPreferences("t", 0)),
            object : UsbBtHost.Transport {
                override fun sendCommand(packet: ByteArray) = Unit
                override fun sendAcl(packet: ByteArray) = Unit
            },
            { 0L }, emptyMap(),
        )
        val sent = ArrayList<ByteArray>()
        // PSM 3 on local CID 0x0040, the phone's CID 0x0041: what goes out is the L2CAP frame.
        val channel = L2capLayer(emptyMap(), L2capObserver(host)) { _, frame -> sent += frame.copyOfRange(4, frame.size) }
            .Channel(0x00B, 3, 0x40, 0x41)
        val handler = RfcommL2capService(setOf(1), {}, {}).open(channel)

        val sabm = RfcommFrames.build(0, RfcommFrames.SABM, null, true, true)
        handler.onData(channel, sabm.copyOf(sabm.size - 1) + (sabm.last().toInt() xor 1).toByte()) // FCS off by one bit
        val long = RfcommFrames.build(0, RfcommFrames.SABM, null, true, true, byteArrayOf(0x55))
        handler.onData(channel, long.copyOf(3) + long.last()) // says 1 byte of information, has none
        assertEquals(0, sent.size)

        handler.onData(channel, sabm)
        // UA on DLCI 0 with C/R and P/F.
        assertArrayEquals(byteArrayOf(0x03, 0x73, 0x01, 0xD7.toByte()), sent.single())
    }
}
