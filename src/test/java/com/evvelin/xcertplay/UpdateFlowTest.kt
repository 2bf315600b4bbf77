/*
 * Exercises the online update through the settings page of DiPlayActivity. Each test serves a
 * manifest and an APK from a local UpdateServer, stores its url under update_base_url, and taps
 * buttons by their visible text. Package details are registered with the shadow package manager
 * per file path, so each test picks the verification outcome. Installer results come from
 * PendingIntents prepared per session number before the install starts. Background work is awaited
 * by polling the main looper, and stop closes the server and clears keptUpdate and
 * CarPlayBackgroundSession.active, which outlive a test.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.evvelin.xcertplay.update.ApkInstaller
import com.evvelin.xcertplay.update.StagedUpdate
import com.evvelin.xcertplay.update.UpdateManifest
import com.evvelin.xcertplay.update.UpdateServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File

/**
 * The online update as the settings page runs it, against the loopback update server. The archive
 * details that the phone OS reads out of an APK are given to Robolectric's package manager.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = UpdateServer()
    /**
     * These bytes are served by publish and compared with the staged copy, so every test checks
     * against the same APK.
     */
    private val apk = UpdateServer.apk()

    @After
    fun stop() {
        server.close()
        DiPlayActivity.keptUpdate = null
        CarPlayBackgroundSession.active = false
    }

    private fun signing(cert: String): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
        // The certificate is the bytes of the given string, so "A" and "B" are two different
        // signers.
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(cert.toByteArray())))
    }

    /** Installed as version 1, signed "A"; the server publishes [manifest] and the APK. */
    @Suppress("DEPRECATION")
    private fun publish(manifest: String = UpdateServer.manifest(2, apk)) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // Installed as version 1 signed "A", so a manifest at 2 is newer and an archive signed
            // "A" matches; both the int and the long version code are set so either read gives 1.
            versionCode = 1; longVersionCode = 1; signingInfo = signing("A")
        }
        server.files["manifest.json"] = manifest.toByteArray()
        server.files["carup-2.apk"] = apk
        // update_base_url in xcertplay_airplay is the address the check reads; until it is set,
        // the check asks for an address instead.
        app.getSharedPreferences("xcertplay_airplay", 0).edit().putString("update_base_url", server.url).commit()
    }

    /** What the phone OS would read out of the APK at [path]. */
    @Suppress("DEPRECATION")
    private fun archive(path: File, pkg: String = app.packageName, version: Int = 2, cert: String = "A", minSdk: Int = 21) {
        // Details are looked up by absolute path, so a file at any other path gets none of them;
        // minSdkVersion is what verify compares with the running SDK.
        shadowOf(app.packageManager).setPackageArchiveInfo(path.absolutePath, PackageInfo().apply {
            packageName = pkg; versionCode = version; longVersionCode = version.toLong(); signingInfo = signing(cert)
            applicationInfo = ApplicationInfo().apply { packageName = pkg; minSdkVersion = minSdk }
        })
    }

    /**
     * The download goes to cacheDir/update under the served file name, so archive(download) must
     * be registered before the download starts.
     */
    private val download get() = File(File(app.cacheDir, "update"), "carup-2.apk")

    private fun settings(): DiPlayActivity =
        Robolectric.buildActivity(DiPlayActivity::class.java, Intent().putExtra("page", "settings")).setup().get()

    /**
     * Depth-first list of the root and every view below it.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(root: View, text: String) {
        // The first TextView with exactly this text is found, then the walk climbs to its nearest
        // clickable ancestor, because the label itself may not be clickable.
        var v: View? = views(root).filterIsInstance<TextView>().first { it.text.toString() == text }
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        // Idling the main looper runs the work that the click posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun status(a: DiPlayActivity) = a.window.decorView.findViewWithTag<TextView>("update-status").text.toString()

    /**
     * Polls for up to 10 s, sleeping 10 ms and draining the main looper each round so results
     * posted from background threads reach the views. The check here is Kotlin's standard check,
     * which throws with the label on timeout, not the two-argument helper below.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun check(a: DiPlayActivity, expect: String) {
        tap(a.window.decorView, "Check for updates")
        // startsWith is used because failure statuses end with a varying detail.
        until(expect) { status(a).startsWith(expect) }
    }

    /**
     * The package installer's final status for sessions 1, 2, ... (Robolectric's
     * ShadowPackageInstaller numbers them so and sends the commit's status intent at once, without
     * a status; the installer's status is filled in here, in the PendingIntent that ApkInstaller
     * gets back for that session).
     */
    private fun installerAnswers(vararg answers: Pair<Int, String?>) = answers.forEachIndexed { i, (status, message) ->
        PendingIntent.getBroadcast(app, i + 1, Intent("com.evvelin.xcertplay.update.INSTALL_STATUS").setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message),
            PendingIntent.FLAG_MUTABLE)
    }

    /**
     * Each step reads whichever dialog was shown last, so the order of dialogs matters.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun setUrlRefusesAnInvalidOne() {
        val a = settings()
        tap(a.window.decorView, "Update server")
        val d = dialog()
        val input = views(d.window!!.decorView).filterIsInstance<EditText>().single()
        // An address without a scheme is refused, and the dialog stays open with the error inside
        // it.
        input.setText("example.com/updates")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(d.isShowing)
        assertTrue(texts(d.window!!.decorView).contains(a.getString(com.carup.car.R.string.update_url_invalid)))
        // The server url is accepted, the dialog closes, and the page then shows the saved
        // address.
        input.setText(server.url)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(d.isShowing)
        assertTrue(texts(a.window.decorView).contains(server.url))
    }

    @Test
    fun checkSaysUpToDateOrOffersTheNewerVersionWithItsNotes() {
        // A manifest at version 1 equals the installed version, so nothing is offered.
        publish(UpdateServer.manifest(1, apk))
        val a = settings()
        check(a, "This is the latest version.")
        // The running server's manifest is replaced; its third argument is the notes, shown as the
        // dialog message.
        server.files["manifest.json"] = UpdateServer.manifest(2, apk, "Faster start").toByteArray()
        check(a, "Version 2.0 is available.")
        assertEquals("Faster start", shadowOf(dialog()).message.toString())
    }

    @Test
    fun checkFailsWithoutUrlServerOrManifest() {
        val a = settings()
        check(a, "Set the update server address first.")
        // With no address stored, the check fails early and a dialog is showing.
        assertTrue(dialog().isShowing)
        // Truncated JSON gives a bad manifest, and loopback port 1 gives an unreachable server.
        publish("{\"versionCode\": 2,")
        check(a, "Update check failed: bad manifest: ")
        app.getSharedPreferences("xcertplay_airplay", 0).edit().putString("update_base_url", "http://127.0.0.1:1/u").commit()
        check(a, "Update check failed: cannot reach server: ")
    }

    @Test
    fun downloadsVerifiesAndStagesThenOffersItAtTheNextStartAndInstallsThroughTheSession() {
        publish()
        archive(download)
        // The staged copy lives at a different path, so it needs its own registered details.
        archive(StagedUpdate.apk(app))
        // Only session 1 is answered, and it succeeds.
        installerAnswers(PackageInstaller.STATUS_SUCCESS to null)
        val a = settings()
        check(a, "Version 2.0 is available.")
        // The neutral button downloads and stages without installing, while the positive button
        // used in the other tests installs right away.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val progress = dialog()
        // Staged, the page is drawn again and offers it.
        until("staged") { texts(a.window.decorView).contains("Version 2.0 is downloaded and ready to install.") }
        // The progress bar ends at 1000, its full value here.
        assertEquals(1000, views(progress.window!!.decorView).filterIsInstance<ProgressBar>().single().progress)
        assertTrue(apk.contentEquals(StagedUpdate.apk(app).readBytes()))
        assertEquals(2, StagedUpdate.load(app)!!.available.manifest.versionCode)

        // While CarPlay runs, Install now asks first; the confirm stops it and installs.
        val next = settings()
        assertTrue(texts(next.window.decorView).contains("Version 2.0 is downloaded and ready to install."))
        // With CarPlayBackgroundSession.active set, Install now first shows a confirmation;
        // confirming ends the session and installs.
        CarPlayBackgroundSession.active = true
        tap(next.window.decorView, "Install now")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("installed") { status(next) == "Update installed." }
        assertFalse(CarPlayBackgroundSession.hasSession())
    }

    @Test
    fun aFailedSessionGoesToTheSystemInstallerAndTheKeptUpdateIsOfferedAtTheNextStart() {
        publish()
        archive(download)
        // Session 1 fails with a user rejection, which opens the system installer; session 2's
        // success answers the install from the next page.
        installerAnswers(PackageInstaller.STATUS_FAILURE to "INSTALL_FAILED_ABORTED: User rejected permissions", PackageInstaller.STATUS_SUCCESS to null)
        val a = settings()
        check(a, "Version 2.0 is available.")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("system installer") { status(a) == "The system installer is open." }
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        // The APK is handed over as a content URI of the app's own provider, not as a file path.
        assertEquals("content://com.carup.car.updateprovider/download/carup-2.apk", intent.data.toString())

        val next = settings()
        // The failed download is kept in keptUpdate, so the next page offers it as downloaded
        // rather than staged.
        assertTrue(texts(next.window.decorView).contains("Version 2.0 is downloaded."))
        tap(next.window.decorView, "Install")
        until("installed") { status(next) == "Update installed." }
    }

    /** A session that the APK can't be written into is abandoned, not left behind. */
    @Test
    fun aSessionThatCannotBeWrittenIsAbandoned() {
        var accepted: Boolean? = null
        // The file does not exist, so the callback has already run with false when
        // installWithSession returns, and no session is left behind.
        ApkInstaller.installWithSession(app, File(app.cacheDir, "gone.apk")) { ok, _ -> accepted = ok }
        assertEquals(false, accepted)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun eachRefusedDownloadIsToldWithItsTextAndDeleted() {
        // Each case republishes, builds a new page and installs; the short text goes to the status
        // and the full text to the dialog, and the download must be deleted.
        fun refused(short: String, message: String, archived: () -> Unit, manifest: String = UpdateServer.manifest(2, apk)) {
            publish(manifest)
            archived()
            val a = settings()
            check(a, "Version 2.0 is available.")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            until(short) { status(a) == short }
            assertEquals(message, shadowOf(dialog()).message.toString())
            assertFalse(download.exists())
        }
        // The manifest is built for a different archive, so the served bytes fail its checksum.
        refused("Update refused: the download is damaged.", app.getString(com.carup.car.R.string.update_refused_sha),
            { archive(download) }, UpdateServer.manifest(2, UpdateServer.apk("other")))
        refused("Update refused: another app.", "The download is the app com.other.app, not ${app.packageName}. It was deleted.",
            { archive(download, pkg = "com.other.app") })
        refused("Update refused: wrong signature.", app.getString(com.carup.car.R.string.update_refused_signature),
            { archive(download, cert = "B") })
        // The archive claims version 3, while the manifest announced 2.
        refused("Update refused: wrong version.", "The manifest announces version 2, the download is version 3 and version 1 is installed. It was deleted.",
            { archive(download, version = 3) })
        // A minSdk of 99 is above the running SDK, and the message quotes both numbers.
        refused("Update refused: not for this head unit.", app.getString(com.carup.car.R.string.update_refused_incompatible,
            "minSdk 99 > ${com.evvelin.xcertplay.compat.RealApi.SDK_INT}"), { archive(download, minSdk = 99) })
    }

    @Test
    fun verifyRefusesEachMismatch() {
        // Calls verify directly on a copy of the APK, switching the registered details between
        // calls.
        publish()
        val file = File(app.cacheDir, "x.apk").apply { writeBytes(apk) }
        val manifest = UpdateManifest.parse(UpdateServer.manifest(2, apk))
        fun verify() = ApkInstaller.verify(app, file, manifest)
        archive(file)
        assertEquals(ApkInstaller.Verification.Ok, verify())
        archive(file, pkg = "com.other.app")
        assertEquals("com.other.app", (verify() as ApkInstaller.Verification.PackageMismatch).actual)
        archive(file, cert = "B")
        assertEquals(ApkInstaller.Verification.SignatureMismatch, verify())
        archive(file, version = 3)
        assertEquals(3L, (verify() as ApkInstaller.Verification.VersionMismatch).actual)
        archive(file, minSdk = 99)
        assertTrue(verify() is ApkInstaller.Verification.Incompatible)
        archive(file)
        // An archive containing lib/mips/libx.so is judged incompatible, even though the manifest
        // is rebuilt from its bytes so the checksum matches.
        file.writeBytes(UpdateServer.apk("lib/mips/libx.so"))
        assertTrue(ApkInstaller.verify(app, file, UpdateManifest.parse(UpdateServer.manifest(2, file.readBytes()))) is ApkInstaller.Verification.Incompatible)
        // A deleted file yields Error rather than a mismatch.
        file.delete()
        assertTrue(verify() is ApkInstaller.Verification.Error)
    }

    @Test
    fun aBlockedSessionOffersTheRootInstall() {
        publish()
        archive(download)
        // A failure with this policy message leads to a blocked dialog offering a root install,
        // not to the system installer.
        installerAnswers(PackageInstaller.STATUS_FAILURE to "INSTALL_FAILED_INVALID_APK: not allowed by policy")
        val a = settings()
        check(a, "Version 2.0 is available.")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("blocked") { shadowOf(dialog()).message == a.getString(com.carup.car.R.string.update_blocked_message) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Under Robolectric the download is not under /data/data, so the root install refuses it.
        until("root refused") { status(a).startsWith("Root install failed: not a downloaded update") }
    }
}
