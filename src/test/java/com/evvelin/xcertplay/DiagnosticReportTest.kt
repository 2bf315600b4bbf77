/*
 * Robolectric tests of the diagnostics path: log lines are masked before they reach a report,
 * logcat recording at application start depends on the device's memory, a recorded crash shows up
 * redacted in the next report, and the report is served over local HTTP until it is stopped. Each
 * test works on the live test application. The logcat test resets a process-wide started flag
 * through reflection so that it can run the application's start again.
 */
package com.evvelin.xcertplay

import android.app.ActivityManager
import android.content.Context
import com.evvelin.xcertplay.diagnostics.LogcatRedaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DiagnosticReportTest {
    /**
     * A getter, not a stored value, so each use returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun redactionRulesMaskAddressesSerialsSsidsAndPasswords() {
        // A null reason means redaction is not degraded, which the health line at the top of the
        // report also states.
        assertNull(LogcatRedaction.degradedReason())
        assertTrue(DiagnosticRedactor.reportHealthLine().startsWith("Redaction: OK"))
        // One logcat line holds an SSID, a password, an IPv4 address, a Bluetooth address and a
        // 24-hex-digit serial after an ordinary header.
        val line = "12-16 21:00:00.000 I/CarPlay( 1234): joined ssid=HomeNet password: hunter2x " +
            "peer 192.168.43.17 bt 74:23:44:a1:b2:c3 serial 005efbcb007b8b00c0bfee2b"
        val redacted = DiagnosticRedactor.redact(line)!!
        for (secret in listOf("HomeNet", "hunter2x", "192.168.43.17", "74:23:44", "005efbcb007b8b00c0bfee2b")) {
            // The redacted line is the failure message, so a failing run shows what leaked.
            assertFalse(redacted, redacted.contains(secret))
        }
        // The timestamp and tag must survive even though the header has digits and colons like the
        // masked addresses do.
        assertTrue(redacted, redacted.startsWith("12-16 21:00:00.000 I/CarPlay"))
        // LogcatRedaction.mask is a separate entry point from DiagnosticRedactor.redact, and it
        // must hide the SSID and the address too.
        val logcat = LogcatRedaction.mask("wifi ssid=HomeNet from 192.168.43.17")
        assertFalse(logcat, logcat.contains("HomeNet") || logcat.contains("192.168.43.17"))
    }

    @Test
    fun logcatRecordingStartsAtApplicationStartUnlessMemoryIsShort() {
        val logcat = File(app.filesDir, "logs/logcat.log")
        // Robolectric's heap class (16 MB) is short: the start left recording off.
        assertFalse(logcat.exists())
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A 256 MB memory class, and 2048 shl 20 = 2,147,483,648 bytes free of 4 GiB total, so
        // memory is no longer short.
        shadowOf(manager).setMemoryClass(256)
        shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2048L shl 20; totalMem = 4096L shl 20 })
        // Recording starts once per process; another test's start may have used that up.
        (LogcatRecorder::class.java.getDeclaredField("started").apply { isAccessible = true }.get(LogcatRecorder)
            as java.util.concurrent.atomic.AtomicBoolean).set(false)
        // Runs the application's start again, now with enough memory, so recording begins.
        app.onCreate()
        // The recording is written off the test thread, so the test polls every 20 ms for a
        // non-empty file for up to 5 s. After a timeout, the readText below fails.
        val deadline = System.currentTimeMillis() + 5_000
        while (!(logcat.isFile && logcat.length() > 0) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(logcat.readText().contains("logcat recording started"))
    }

    @Test
    fun aRecordedCrashShowsRedactedInTheNextReport() {
        // commit() writes the passphrase before the crash is recorded and the report is built, and
        // the report must not contain it.
        app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putString("manual_hotspot_passphrase", "CarSecret77").commit()
        CrashRecorder.write(File(app.filesDir, "logs"), Thread.currentThread(),
            IllegalStateException("join failed ssid=HomeNet pass CarSecret77 from 192.168.43.17"))
        val report = buildDiagnosticReport(app)
        // The crash section header counts the crash files, and exactly one was written here.
        assertTrue(report, report.contains("--- crashes (1 recorded"))
        // The app's version, from the manifest.
        assertTrue(report, report.contains("com.carup.car 1.0 (1)"))
        assertTrue(report.contains("IllegalStateException: join failed"))
        for (secret in listOf("HomeNet", "CarSecret77", "192.168.43.17")) assertFalse(secret, report.contains(secret))
    }

    @Test
    fun theReportIsServedOverHttpUntilStopped() {
        // The cast throws if serve returns any result other than Started, so a failed start fails
        // the test here.
        val started = DiagnosticReportHttp.serve("report text", "wlan0", "127.0.0.1") as DiagnosticReportHttp.StartResult.Started
        val session = started.session
        val ok = URL(session.url).openConnection() as HttpURLConnection
        assertEquals(200, ok.responseCode)
        // The body is JSON with the report text under the "report" key.
        assertTrue(ok.inputStream.bufferedReader().readText().contains("\"report\":\"report text\""))
        // Only the session's own path is served, and any other path on the same port answers 404.
        val wrong = URL("http://127.0.0.1:${session.port}/diagnostic/other").openConnection() as HttpURLConnection
        assertEquals(404, wrong.responseCode)
        DiagnosticReportHttp.stop()
        // After stop the port no longer accepts connections, so opening the session URL fails.
        assertTrue(runCatching { (URL(session.url).openConnection() as HttpURLConnection).responseCode }.isFailure)
        // Only a Wi-Fi address is offered to the phone; without one, the start says what it saw.
        val none = DiagnosticReportHttp.start("r", listOf(DiagnosticReportHttp.Iface("eth0", true, false, arrayListOf("10.0.0.2"))))
        // Each interface seen is reported as "name address". Here eth0 gives no Wi-Fi address, so
        // the start returns NoWifiAddress.
        assertEquals(arrayListOf("eth0 10.0.0.2"), (none as DiagnosticReportHttp.StartResult.NoWifiAddress).seen)
        val wifi = DiagnosticReportHttp.chooseAddress(listOf(
            DiagnosticReportHttp.Iface("wlan0", true, false, arrayListOf("169.254.1.1", "192.168.1.5")),
            DiagnosticReportHttp.Iface("ap0", true, false, arrayListOf("192.168.43.1"))))
        assertEquals("192.168.43.1", wifi!!.second)
    }
}
