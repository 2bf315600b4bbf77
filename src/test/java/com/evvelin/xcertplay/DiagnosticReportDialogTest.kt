/*
 * Walks the diagnostic report dialogs of DiPlayActivity end to end. The choice dialog's neutral
 * button exports and shows the report; that view's positive button shares it through a chooser and
 * its neutral button offers it over Wi-Fi; the choice dialog's positive button saves it to a file.
 * Exports finish off the main thread, so each step waits for a new dialog before going on.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.ScrollView
import android.widget.TextView
import com.carup.car.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiagnosticReportDialogTest {
    /**
     * JUnit creates one instance per test method, so each test gets a freshly started activity.
     */
    private val activity = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()

    /** Lets the export thread finish and its result reach the main thread. */
    private fun latestAfterExport(before: AlertDialog?): AlertDialog {
        // Polls for up to 20 seconds, idling the main looper each turn, and returns the first
        // latest dialog that is not the one passed in; the 20 ms sleep gives the export thread
        // time to run.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            if (latest != null && latest !== before) return latest
            Thread.sleep(20)
        }
        throw AssertionError("no dialog after the export")
    }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    @Test
    fun theReportIsViewedSharedSavedAndOfferedOverWifi() {
        DiPlayActivityLambda46(activity, 5).invoke()
        val choice = ShadowAlertDialog.getLatestAlertDialog()
        click(choice, AlertDialog.BUTTON_NEUTRAL)
        val view = latestAfterExport(choice)
        val shown = ((shadowOf(view).view as ScrollView).getChildAt(0) as TextView).text.toString()
        assertTrue(shown, shown.startsWith("CarUp diagnostic report") && shown.contains("Redaction: OK"))

        click(view, AlertDialog.BUTTON_POSITIVE)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("CarUp diagnostic report"))

        // Past its limit the shared text is cut, with the note that says so.
        activity.shareDiagnosticReport("x".repeat(200_050))
        val cut = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(200_000 + 1 + activity.getString(R.string.diag209_share_truncated, 200_000).length, cut.length)

        // The dialog gives the address to open on the phone, or says there is no Wi-Fi address.
        click(view, AlertDialog.BUTTON_NEUTRAL)
        val http = latestAfterExport(view)
        assertTrue(message(http), message(http).contains("/diagnostic/") || message(http).contains("no Wi-Fi address"))
        click(http, AlertDialog.BUTTON_POSITIVE)

        DiPlayActivityLambda46(activity, 5).invoke()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        click(again, AlertDialog.BUTTON_POSITIVE)
        val saved = latestAfterExport(again)
        // Takes the path from the saved message: the text after its last ": ", then the text after
        // its last "to ", each step keeping the whole string when its delimiter is absent.
        val path = message(saved).substringAfterLast(": ").substringAfterLast("to ")
        assertTrue(message(saved), File(path).readText().startsWith("CarUp diagnostic report"))
        assertEquals("RenbeDor", File(path).parentFile!!.name)
    }
}
