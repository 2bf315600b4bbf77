package com.evvelin.xcertplay.orchestration

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.carup.car.R
import com.evvelin.xcertplay.CarPlayBackgroundSession
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.ConnectionProgress
import com.evvelin.xcertplay.ConnectionUi
import com.evvelin.xcertplay.DiPlayActivity
import com.evvelin.xcertplay.HostLaunch
import com.evvelin.xcertplay.standin.Ch341BridgeStandIn
import com.evvelin.xcertplay.standin.IphoneUsbStandIn
import com.evvelin.xcertplay.standin.MfiCoprocessorStandIn
import com.evvelin.xcertplay.standin.StandInUsbManagerShadow
import com.evvelin.xcertplay.standin.StandInWifiP2pShadow
import com.evvelin.xcertplay.standin.UsbBtDongle
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.network.HotspotIpv6Check
import com.evvelin.xcertplay.network.Ipv6RouteKeeperStatus
import com.evvelin.xcertplay.network.Ipv6RouteRepair
import com.evvelin.xcertplay.network.Ipv6RouteWatchdog
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LoopbackAdbDaemon
import com.evvelin.xcertplay.airplay.AirPlayConfig
import com.evvelin.xcertplay.airplay.AirPlayIdentity
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine
import com.evvelin.xcertplay.airplay.PairVerify
import java.net.Socket
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import android.content.ComponentName
import android.content.Intent
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/**
 * Connect from the dashboard card: the projection screen runs the controller, which tells each
 * status to the screen; the waiting panel's row steps through the checklist; Retry starts again
 * and Cancel closes it.
 * The iPhone and the MFi chip behind its CH341 bridge are the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = [StandInUsbManagerShadow::class, StandInWifiP2pShadow::class])
class CarPlayControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        // A screen still running its attempt stops, so no controller outlives the test.
        (HostLaunch.live?.get() as? CarPlayHostActivity)?.let { host ->
            val running = host.controller
            host.stopForPerson("test over")
            runUntil(20) { running == null || running.closed }
        }
        HostLaunch.live = null
        HostLaunch.userStopped = false
        HostLaunch.afterGone.clear()
        ConnectionProgress.stopped()
    }

    /** What the controller told the screen, in order (its log of each status). */
    private fun statuses(): List<String> = ShadowLog.getLogsForTag("xcertplay-controller")
        .map { it.msg }.filter { it.startsWith("status ") }.map { it.removePrefix("status ").substringBefore('(') }

    /** Runs the main looper (and its clock) while the controller's threads work, until [done]. */
    private fun runUntil(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1_000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun find(view: View, text: String): View? = when {
        view.contentDescription?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** The system binds the app's VPN service for the controller. */
    private fun bindVpn() {
        val vpn = Robolectric.buildService(CarPlayVpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CarPlayVpnService::class.java), vpn.onBind(Intent(app, CarPlayVpnService::class.java)),
        )
    }

    /** The dashboard with what a connection needs granted before (microphone, VPN consent). */
    private fun dashboard(): DiPlayActivity {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowVpnService.setPrepareResult(null)
        app.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putBoolean("auto_connect", false).commit()
        app.getSharedPreferences("free_auto_startup_size", Context.MODE_PRIVATE).edit().putInt("w", 1280).putInt("h", 720).commit()
        StandInUsbManagerShadow.plugIn(app, Ch341BridgeStandIn(MfiCoprocessorStandIn()), granted = true)
        return Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
    }

    /** The wireless card's projection screen, run until its Bluetooth bootstrap waits for an iPhone. */
    private fun wirelessScreenWaitingForTheIphone(): CarPlayHostActivity {
        shadowOf(app).grantPermissions(*CarPlayHostActivity.requiredWirelessPermissions().toTypedArray())
        bindVpn()
        val home = dashboard()
        home.onCard(true)
        val host = Robolectric.buildActivity(CarPlayHostActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        runUntil(60) { "WaitingForPairedIphone" in statuses() }
        return host
    }

    @Test
    fun wiredConnectStepsThroughTheChecklistRetryStartsAgainAndCancelClosesIt() {
        val home = dashboard()
        val iphone = IphoneUsbStandIn()
        StandInUsbManagerShadow.plugIn(app, iphone, granted = true)
        // The wired pre-claim setting off: the iPhone's interfaces are claimed without detaching drivers first.
        app.getSharedPreferences("renbedor_wired_usb", Context.MODE_PRIVATE).edit().putBoolean("pre_claim_detach", false).commit()
        home.onCard(false)
        val host = Robolectric.buildActivity(CarPlayHostActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        runUntil(60) { "Failed" in statuses() }
        shadowOf(Looper.getMainLooper()).idle()
        val controller = host.controller!!

        // The stand-in iPhone has no lockdown service: the wired run stops at pairing.
        assertEquals(
            listOf(
                "DiscoveringMfi", "RequestingMfiPermission", "MfiReady", "DiscoveringIphone", "SelectingConfiguration",
                "WaitingForReenumeration", "SelectingConfiguration", "OpeningDataPaths", "Pairing", "Failed",
            ),
            statuses(),
        )
        // usbmux and the NCM pair are claimed without detaching (the configuration switch before detaches all).
        assertEquals(listOf("1 force=false", "2 force=false", "3 force=false"), iphone.claims.takeLast(3))
        // The checklist reached the USB network step (USB, iAP2 link, USB network, session...).
        assertEquals(3, ConnectionProgress.state.step)
        assertFalse(ConnectionProgress.state.wireless)

        // Retry on the home screen: the attempt starts again under a new generation.
        home.onRowAction(ConnectionUi.RowAction.RETRY)
        assertEquals(1, host.restartGeneration)
        runUntil(20) { host.controller.let { it != null && it !== controller } }
        assertTrue(controller.closed)
        val retried = host.controller!!

        find(host.window.decorView, host.getString(R.string.host_cancel))!!.performClick()
        runUntil(20) { host.isFinishing && !CarPlayBackgroundSession.hasSession() }
        assertTrue(retried.closed)
        assertTrue(host.isFinishing)
        // A reconnect scheduled before the Cancel (after a failed run) starts no new controller.
        val started = ShadowLog.getLogsForTag("xcertplay-controller").count { it.msg.startsWith("controller start") }
        runUntil(3) { false }
        assertEquals(started, ShadowLog.getLogsForTag("xcertplay-controller").count { it.msg.startsWith("controller start") })
        assertEquals(null, host.controller)
    }

    /**
     * The iPhone's USB permission left unanswered while the projection screen keeps the focus (the
     * dialog never came up) is asked once more after 4 s; not when the dialog took the focus.
     */
    @Test
    fun anUnansweredUsbPermissionIsAskedOnceMoreWhileTheScreenKeepsTheFocus() {
        val asked = StandInUsbManagerShadow.permissionRequests.apply { clear() }
        WiredUsbPromptPolicy.reasked.clear()
        val home = dashboard()
        StandInUsbManagerShadow.plugIn(app, IphoneUsbStandIn(), granted = false)
        home.onCard(false)
        val screen = Robolectric.buildActivity(CarPlayHostActivity::class.java, shadowOf(home).nextStartedActivity).setup().windowFocusChanged(true)
        runUntil(20) { asked.size == 1 }
        val first = System.nanoTime()
        runUntil(10) { asked.size == 2 }
        assertEquals(2, asked.size)
        assertTrue(System.nanoTime() - first > 3_500_000_000L)
        // The dialog asked again comes up and takes the focus: it is not asked again (even with the device's one re-ask unused).
        WiredUsbPromptPolicy.reasked.clear()
        screen.windowFocusChanged(false)
        runUntil(6) { asked.size > 2 }
        assertEquals(2, asked.size)
    }

    @Test
    fun wirelessConnectPlansWifiDirectBringsItUpAndAttachesTheVpnService() {
        val host = wirelessScreenWaitingForTheIphone()
        shadowOf(Looper.getMainLooper()).idle()

        // Nothing else is up on this head unit (Android 15): the plan takes Wi-Fi Direct, whose
        // group the system brings up under the app's name.
        assertEquals(listOf("DiscoveringMfi", "RequestingMfiPermission", "MfiReady", "StartingHotspot", "HotspotReady", "WaitingForPairedIphone"), statuses())
        assertEquals("WIFI_P2P", host.hotspotStatus.backend)
        assertTrue(host.hotspotStatus.ssid!!, host.hotspotStatus.ssid!!.matches(Regex("DIRECT-[0-9A-F]{2}-RenbeDor-[0-9A-F]{4}")))
        // The VPN service listens for the iPhone's AirPlay connection and the receiver is announced
        // on the group's address; the Bluetooth bootstrap then waits for an iPhone to be chosen.
        assertTrue(host.controller!!.airPlayPortInUse > 0)
        assertTrue(ShadowLog.getLogsForTag("xcertplay-controller").any { it.msg.startsWith("wireless: stage=bonjour-announced service=_airplay._tcp") })
        // The group's IPv6 route is watched; a repair (su refuses, the local adbd runs as root)
        // remembers the path that worked, and the watch stops with the wireless stack.
        val controller = host.controller!!
        val watchdog = controller.ipv6Watchdog!!
        assertEquals("lo", watchdog.interfaceName)
        val root: (String) -> String = { c -> if (c == "id") "uid=0(root) gid=0(root)" else "FA_RC=0" }
        LoopbackAdbDaemon(listOf(AdbKeys.load(app).public), shell = root).start(5555).use {
            watchdog.repair.invoke(HotspotIpv6Check.Report(HotspotIpv6Check.Result.MISSING_ROUTE, "ap0", true, "", true), null)
        }
        assertEquals(Ipv6RouteRepair.Via.ADB_ROOT, controller.ipv6RepairPath)
        assertEquals(Ipv6RouteRepair.Via.ADB_ROOT, Ipv6RouteKeeperStatus.loadLastGoodPath(app))
        host.stopForPerson("test over")
        runUntil(20) { controller.closed && controller.ipv6Watchdog == null }
        assertEquals(Ipv6RouteWatchdog.State.STOPPED, watchdog.state)
    }

    @Test
    fun aWirelessSessionWhosePictureRenderedIsReportedActiveOnceTheHandoffTimesOut() {
        val host = wirelessScreenWaitingForTheIphone()
        // The iPhone's AirPlay session comes up over Wi-Fi and shows a frame; no tunnel iAP2 follows.
        val controller = host.controller!!
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        val session = AirPlaySession(
            Socket(), AirPlaySession.ListenerHolder(CarPlayVpnService.AirPlayAttachment(controller.airPlayListener) { }),
            AirPlayConfig("02:00:00:00:00:01", "HeadUnit1,1", "550.10"), AirPlayIdentity("R", key.generatePublicKey().encoded),
            "Car", listOf(), PairVerify(key, "R") { null }, CarPlayMediaEngine(host.sink!!), false, context = host,
        )
        controller.airPlayListener.onSessionActive(session)
        controller.airPlayListener.onVideoFrameRendered(session)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        runUntil(10) { "WirelessActive" in statuses() }
        assertEquals(listOf("RunningWireless", "WirelessActive"), statuses().takeLast(2))
        assertEquals(WirelessBtRoute.CAR_BLUETOOTH, WirelessRouteMemory.remembered(app)!!.route)
    }

    @Test
    fun aSavedIphoneNoLongerPairedSendsTheScreenBackToTheChooser() {
        shadowOf(app).grantPermissions(*CarPlayHostActivity.requiredWirelessPermissions().toTypedArray())
        bindVpn()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        app.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putString("phone_address", "F0:99:B6:12:34:56").commit()
        val home = dashboard()
        home.onCard(true)
        val host = Robolectric.buildActivity(CarPlayHostActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        var back: Intent? = null
        runUntil(60) { back = shadowOf(host).nextStartedActivity; back?.getStringExtra("page") == "reconnect" }
        assertEquals("reconnect", back?.getStringExtra("page"))
    }

    @Test
    fun aReceiverKeptByTheHeadUnitsBluetoothDriverEndsTheWirelessStartAtTheGrant() {
        shadowOf(app).grantPermissions(*CarPlayHostActivity.requiredWirelessPermissions().toTypedArray())
        bindVpn()
        // A wireless start through the receiver worked before (the forced claim is armed); now the
        // head unit's driver keeps it, and the app has no USB permission for it yet.
        WirelessRouteMemory.rememberSuccess(app, WirelessBtRoute.USB_DONGLE, null)
        // The session object outlives each test's application: the grant's receiver is registered
        // anew, and the only dialog the person answers is the one this test's start opens.
        UsbBtSession.permissionReceiver = null
        StandInUsbManagerShadow.permissionRequests.clear()
        StandInUsbManagerShadow.plugIn(app, UsbBtDongle().apply { refuseClaim = true }, granted = false)
        val home = dashboard()
        home.onCard(true)
        Robolectric.buildActivity(CarPlayHostActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        runUntil(60) { StandInUsbManagerShadow.permissionRequests.isNotEmpty() }
        StandInUsbManagerShadow.answerPermission(app, allow = true)
        runUntil(30) { "Failed" in statuses() }
        assertEquals(listOf("ConnectingBluetooth", "Failed"), statuses().takeLast(2))
        assertTrue(ShadowLog.getLogsForTag("xcertplay-controller").last { it.msg.startsWith("status Failed") }.msg.contains("connect the iPhone by USB cable"))
    }
}
