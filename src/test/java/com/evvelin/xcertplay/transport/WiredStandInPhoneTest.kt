package com.evvelin.xcertplay.transport

import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.session.Iap2Session
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.mfi.Iap2MfiAuthenticationClient
import com.evvelin.xcertplay.standin.Ch341BridgeStandIn
import com.evvelin.xcertplay.standin.IphoneIap2StandIn
import com.evvelin.xcertplay.standin.MfiCoprocessorStandIn
import com.evvelin.xcertplay.standin.StandInUsbManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * The wired control link against the stand-in phone, authenticated by the stand-in coprocessor
 * behind the stand-in CH341 bridge: identification, then authentication, then power and
 * subscriptions, and the phone's 0x4300 answered with 0x4301 carrying the endpoint it was given.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbManagerShadow::class])
class WiredStandInPhoneTest {
    @Test
    fun reachesTheStartSessionWithTheGivenEndpoint() {
        val context = RuntimeEnvironment.getApplication()
        StandInUsbManagerShadow.plugIn(context, Ch341BridgeStandIn(MfiCoprocessorStandIn(0x11)), granted = true)
        val host = Ch341UsbHost(context)
        val opened = host.open(host.devices().single()) as Ch341UsbHost.OpenResult.Connected
        val coprocessor = ObjectsCompat.scan(Ch341I2cTransport(opened.session))

        val phone = IphoneIap2StandIn().start()
        val session = Iap2Session(phone.appSide)
        val control = Iap2WiredControlClient(session, Iap2MfiAuthenticationClient(coprocessor))
        val endpoint = Iap2WiredCarPlayEndpoint(7000, "pk", listOf(InetAddress.getByName("fe80::1")), "AA:BB:CC:DD:EE:FF")
        var result: Iap2WiredControlResult? = null
        val runner = thread {
            result = control.run(
                Iap2IdentificationConfig(false, null, null), endpoint, 1000, 30_000L, null,
                VehicleStatusProvider { null }, {}, {},
            )
        }

        val start = phone.awaitFrame(Iap2Endpoints.CARPLAY_START_SESSION.id, 20_000L)
        assertNotNull(start)
        assertEquals(true, phone.authenticated)
        val sent = phone.received().map { it.messageId }
        assertEquals(listOf(0x1D01, 0xAA01, 0xAA03, 0x4202), sent.take(4))
        assertTrue(sent.indexOf(0x4202) < sent.indexOf(0x4301))
        val parameters = Iap2ParameterList.parse(start!!.payload)
        val port = parameters.first(0)!!.bytes
        assertEquals(7000, ((port[0].toInt() and 0xFF) shl 8) or (port[1].toInt() and 0xFF))
        val address = String(parameters.first(4)!!.bytes).trimEnd('\u0000')
        assertEquals(InetAddress.getByName("fe80::1"), InetAddress.getByName(address))

        // The phone's acknowledgement of 0x4301 ends the client's send; then the link closes.
        val until = System.currentTimeMillis() + 5_000L
        while (!control.carPlayAnnounced && System.currentTimeMillis() < until) Thread.sleep(10)
        session.close()
        runner.join(5_000L)
        assertEquals(Iap2WiredControlTerminal.CHANNEL_CLOSED, result?.terminal)
        assertEquals(Iap2WiredControlStage.CARPLAY_START_SENT, result?.stage)
        assertEquals(1, result?.carPlayStartSessionsSent)
    }
}
