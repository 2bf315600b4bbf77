package com.evvelin.xcertplay.transport

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.session.Iap2Session
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.mfi.Iap2MfiAuthenticationClient
import com.evvelin.xcertplay.standin.Ch341BridgeStandIn
import com.evvelin.xcertplay.standin.IphoneIap2StandIn
import com.evvelin.xcertplay.standin.IphoneUsbStandIn
import com.evvelin.xcertplay.standin.LockdownStandIn
import com.evvelin.xcertplay.standin.MfiCoprocessorStandIn
import com.evvelin.xcertplay.standin.StandInUsbManagerShadow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * The wired chain against the stand-in iPhone, as the controller runs it: the iPhone found on USB
 * and switched to its CarPlay mode (it re-enumerates), usbmux and NCM opened, lockdown pairing
 * (the trust dialog shown, then accepted), the carkit service over the paired TLS session, iAP2
 * identification, authentication by the coprocessor behind the CH341 bridge, and the phone's 0x4300
 * answered with 0x4301. The kept pair record opens the service again without pairing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbManagerShadow::class])
class WiredStandInPhoneTest {
    @Test
    fun reachesTheStartSessionAndTheKeptPairRecordOpensTheLinkAgain() {
        val context = RuntimeEnvironment.getApplication()
        StandInUsbManagerShadow.plugIn(context, Ch341BridgeStandIn(MfiCoprocessorStandIn(0x11)), granted = true)
        val ch341 = Ch341UsbHost(context)
        val bridge = ch341.open(ch341.devices().single()) as Ch341UsbHost.OpenResult.Connected
        val coprocessor = ObjectsCompat.scan(Ch341I2cTransport(bridge.session))

        val iphone = IphoneUsbStandIn()
        val phones = ArrayList<IphoneIap2StandIn>()
        iphone.mux.listen(CARKIT_PORT) { synchronized(phones) { IphoneIap2StandIn().start().also { phones += it }.appSide } }
        val lockdown = LockdownStandIn(iphone.mux, mapOf("com.apple.carkit.service" to CARKIT_PORT))
        lockdown.pairAnswers += "PairingDialogResponsePending"
        StandInUsbManagerShadow.plugIn(context, iphone, granted = true)
        val usb = IphoneUsbHost(context, context.getSystemService(Context.USB_SERVICE) as UsbManager, IphoneUsbMatcher(null, true)) {}

        val found = usb.discover().single()
        assertEquals(IphoneUsbHost.TransitionResult.ReenumerationRequested, usb.requestCarPlayConfiguration(found))
        val back = usb.discover().single()
        assertNotEquals(found.deviceName, back.deviceName)
        val opened = usb.open(back, 2_000L)
        assertArrayEquals(iphone.ncmMac, opened.hostMac)

        val waits = ArrayList<LockdownPairingWait>()
        val record = LockdownPairingClient(opened.usbMux) { waits += it }.pair("xcertplay", "HOST-1", "BUID-1") { false }
        assertEquals(listOf(LockdownPairingWait.TRUST), waits)
        val carkit = LockdownCarKitClient(opened.usbMux).openService(record, "xcertplay", "com.apple.carkit.service")

        val session = Iap2Session(carkit)
        val control = Iap2WiredControlClient(session, Iap2MfiAuthenticationClient(coprocessor))
        val endpoint = Iap2WiredCarPlayEndpoint(7000, "pk", listOf(InetAddress.getByName("fe80::1")), "AA:BB:CC:DD:EE:FF")
        var result: Iap2WiredControlResult? = null
        val runner = thread {
            result = control.run(
                Iap2IdentificationConfig(false, null, null), endpoint, 1000, 30_000L, null,
                VehicleStatusProvider { null }, {}, {},
            )
        }
        val until = System.currentTimeMillis() + 10_000L
        while (synchronized(phones) { phones.isEmpty() } && System.currentTimeMillis() < until) Thread.sleep(10)
        val phone = synchronized(phones) { phones.single() }

        val start = phone.awaitFrame(Iap2Endpoints.CARPLAY_START_SESSION.id, 20_000L)
        assertNotNull(start)
        assertEquals(true, phone.authenticated)
        val sent = phone.received().map { it.messageId }
        assertEquals(listOf(0x1D01, 0xAA01, 0xAA03, 0x4202), sent.take(4))
        val parameters = Iap2ParameterList.parse(start!!.payload)
        val port = parameters.first(0)!!.bytes
        assertEquals(7000, ((port[0].toInt() and 0xFF) shl 8) or (port[1].toInt() and 0xFF))
        assertEquals(InetAddress.getByName("fe80::1"), InetAddress.getByName(String(parameters.first(4)!!.bytes).trimEnd('\u0000')))

        while (!control.carPlayAnnounced && System.currentTimeMillis() < until + 5_000L) Thread.sleep(10)
        session.close()
        runner.join(5_000L)
        assertEquals(Iap2WiredControlTerminal.CHANNEL_CLOSED, result?.terminal)
        assertEquals(1, result?.carPlayStartSessionsSent)

        // The next run: the kept record starts the session at once, with no second Pair.
        val pairs = lockdown.requests.count { it == "Pair" }
        LockdownCarKitClient(opened.usbMux).openService(record, "xcertplay", "com.apple.carkit.service").close()
        assertEquals(pairs, lockdown.requests.count { it == "Pair" })
        assertEquals(2, lockdown.requests.count { it == "StartSession" })
        opened.close()
    }

    private companion object {
        const val CARKIT_PORT = 49152
    }
}
