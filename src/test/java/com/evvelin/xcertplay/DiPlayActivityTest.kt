/*
 * Drives DiPlayActivity under Robolectric in a 1280 by 720 landscape configuration, reaching views
 * by their visible text and by fields the activity exposes. Connection state lives in the shared
 * ConnectionProgress object: each test sets a State, calls refreshStatus or go to render it, and
 * reads the texts on screen. Choices are checked where they land: in the xcertplay_airplay and
 * diplay preferences, in Glass.current, and in started intents.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.renbedor.v11.P2pRecovery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The launcher activity through its real lifecycle: start, pages, language and appearance, in the
 * v11 look (`Home.apply` after each render: the dashboard on home, the sidebar frame elsewhere).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class DiPlayActivityTest {

    /**
     * Runs after each test, pass or fail, so a dark look or a stuck connection set by one test
     * does not leak into the next; both are global rather than per activity.
     */
    @After
    fun lightAgain() {
        Glass.current = Glass.LIGHT
        ConnectionProgress.set(ConnectionProgress.State())
    }

    /**
     * Collects, parent before children, the text of every TextView that is shown, meaning it and
     * all its ancestors are visible and attached; hidden rows are left out, so assertions see only
     * what is on screen.
     */
    private fun texts(view: View, out: MutableList<String> = ArrayList()): List<String> {
        if (view is TextView && view.isShown) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    /**
     * findViewsWithText matches case-insensitively on any view containing the text, so the exact
     * match is picked out. The label itself is often not clickable, so the walk climbs to the
     * nearest clickable ancestor such as a row or card; a missing one fails the assertion instead
     * of a later click.
     */
    private fun tap(activity: DiPlayActivity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var target: View? = found.first { (it as TextView).text.toString() == text }
        while (target != null && !target.isClickable) target = target.parent as? View
        assertNotNull("nothing to tap for $text", target)
        target!!.performClick()
    }

    /** The class of the page's one content child: the v11 `Dashboard` or `MainPageFrame`. */
    private fun shell(activity: DiPlayActivity): String =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).javaClass.simpleName

    @Test
    fun startShowsTheHomeDashboard() {
        val activity = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        assertEquals("home", activity.page)
        assertEquals("Dashboard", shell(activity))
        val shown = texts(activity.window.decorView)
        assertTrue(shown.containsAll(listOf("Home", "Detection", "Settings", "About",
            "Wireless CarPlay", "Wired CarPlay", "Not connected")))
        assertNotNull(activity.homeRow)
    }

    @Test
    fun statusRowAndCardsFollowTheConnectionState() {
        val activity = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        // Step 3 of a wired attempt in progress: after refreshStatus, the status row, its buttons
        // and the wired card's status all switch to the connecting texts.
        ConnectionProgress.set(ConnectionProgress.State(phase = ConnectionProgress.Phase.CONNECTING, wireless = false, step = 3))
        activity.refreshStatus()
        var shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Connecting…", "Stop", "Open CarPlay")))
        assertEquals("Connecting…", activity.wiredStatus!!.text.toString())
        // A stuck wireless attempt turns the row into the timed-out message with Retry and Use
        // wired, and the connect button reads Connect again.
        ConnectionProgress.set(ConnectionProgress.State(phase = ConnectionProgress.Phase.STUCK, wireless = true, step = 2,
            stuckTitle = "No Wi-Fi", errorCode = "[WIFI_JOIN_UNCONFIRMED]"))
        activity.refreshStatus()
        shown = texts(activity.window.decorView)
        assertTrue(shown.containsAll(listOf("Wireless CarPlay connection timed out", "Retry", "Use wired")))
        assertEquals("Connect", activity.connectButton!!.text.toString())
    }

    /** A stopped wireless attempt without IPv4 offers v11's dual-stack retry, which stores the strategy and reconnects. */
    @Test
    fun failedConnectionOffersItsRecoveryRow() {
        val activity = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        ConnectionProgress.set(ConnectionProgress.State(phase = ConnectionProgress.Phase.STUCK, wireless = true,
            stuckTitle = "The hotspot has no IPv4 address"))
        activity.refreshStatus()
        // The row's button writes the dual-stack strategy and turns wireless on in the
        // xcertplay_airplay preferences, which is how the test sees that a reconnect was asked
        // for.
        tap(activity, "Use dual stack and retry")
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        assertEquals("IPV4_PREFERRED_DUAL", prefs.getString("wireless_ip_strategy", null))
        assertEquals(true, prefs.getBoolean("wireless_enabled", false))
    }

    @Test
    fun cardsReachTheConnectCall() {
        val activity = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        // The wired card stores wireless_enabled as false and the connect button stores true; the
        // defaults passed to getBoolean are the opposite values, so each assertion fails if
        // nothing was written.
        activity.wiredButton!!.performClick()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        assertEquals(false, prefs.getBoolean("wireless_enabled", true))
        activity.connectButton!!.performClick()
        assertEquals(true, prefs.getBoolean("wireless_enabled", false))
    }

    @Test
    fun pagesFollowTheSidebarAndTheIntent() {
        val controller = Robolectric.buildActivity(DiPlayActivity::class.java).setup()
        val activity = controller.get()
        tap(activity, "Settings")
        assertEquals("settings", activity.page)
        assertEquals("MainPageFrame", shell(activity))
        assertTrue(texts(activity.window.decorView).contains("Appearance & language"))
        tap(activity, "About")
        assertEquals("about", activity.page)
        assertTrue(texts(activity.window.decorView).contains("CarUp"))
        // Detection opens the head-unit check.
        tap(activity, "Detection")
        // Detection does not change the page; it starts HeadUnitCheckActivity, which is read from
        // the shadow's queue of started intents.
        assertEquals(HeadUnitCheckActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        tap(activity, "Home")
        assertEquals("home", activity.page)
        assertEquals("Dashboard", shell(activity))
        // A later launch with the extra `page` lands on that page (singleTop: onNewIntent).
        controller.newIntent(Intent(activity, DiPlayActivity::class.java).putExtra("page", "about"))
        assertEquals("about", activity.page)
        activity.onBackPressed()
        assertEquals("home", activity.page)
    }

    @Test
    fun languageSwitchSavesAndRerenders() {
        val controller = Robolectric.buildActivity(DiPlayActivity::class.java).setup()
        // The v11 main pages hide the English/中文 switch; the language is picked in settings.
        controller.get().go("settings")
        tap(controller.get(), "Appearance & language")
        tap(controller.get(), "App language")
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog lists AppLocale.ALL in order, so the index of zh picks that row; the choice
        // is saved only after the positive button and an idle main looper.
        shadowOf(picker).clickOnItem(AppLocale.ALL.indexOf("zh"))
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("zh", AppLocale.preference(controller.get()))
        // From API 33 the platform applies the saved app language and recreates the activity.
        RuntimeEnvironment.setQualifiers("+zh")
        controller.recreate()
        val shown = texts(controller.get().window.decorView)
        assertTrue(shown.containsAll(listOf("首页", "设置", "外观与语言")))
    }

    @Test
    fun darkAppearanceChangesTheColours() {
        val app = RuntimeEnvironment.getApplication()
        // The light appearance is committed before the activity starts, so the first colours read
        // are the light ones whatever an earlier test left.
        app.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putString("appearance", "light").commit()
        val activity = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        val light = Glass.current.text
        activity.go("settings")
        tap(activity, "Appearance & language")
        // v11's AppearancePage puts automatic / light / dark choices in place of the value row.
        tap(activity, "Dark")
        // Idling lets the saved choice, Glass.current and the re-render settle before the checks
        // that the text colour changed and that the Dark choice is still shown.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("dark", app.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("appearance", null))
        assertTrue(Glass.current.dark)
        assertNotEquals(light, Glass.current.text)
        assertTrue(texts(activity.window.decorView).contains("Dark"))
    }

    /**
     * The pages the projection screen hands over: "wireless-recovery" offers the Wi-Fi reset (as a
     * reset left pending there does once this window has the focus), "reconnect" chooses the
     * iPhone again, "pair-iphone" forgets the saved one first.
     */
    @Test
    fun projectionPagesOfferTheirSteps() {
        val controller = Robolectric.buildActivity(DiPlayActivity::class.java).setup()
        val activity = controller.get()
        val prefs = activity.getSharedPreferences("diplay", Context.MODE_PRIVATE)
        // Each page is delivered as a new intent; the activity stays on home and shows a dialog,
        // whose title is returned. The reset first makes sure the title read belongs to this
        // call's dialog.
        fun open(page: String): String {
            ShadowAlertDialog.reset()
            controller.newIntent(Intent(activity, DiPlayActivity::class.java).putExtra("page", page))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("home", activity.page)
            return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
        }
        assertEquals("Reset CarPlay Wi-Fi", open("wireless-recovery"))
        assertEquals("Choose your iPhone", open("reconnect"))
        // With a saved address, pair-iphone clears it before offering the same chooser, as the
        // null read afterwards shows.
        prefs.edit().putString("phone_address", "00:11:22:33:44:55").commit()
        assertEquals("Choose your iPhone", open("pair-iphone"))
        assertNull(prefs.getString("phone_address", null))

        ShadowAlertDialog.reset()
        // While paused the main window has no focus, so the failure reported from the projection
        // screen below must not show its dialog yet; resuming with focus brings up the Wi-Fi
        // reset.
        controller.pause()
        // The projection screen shows the wireless stop at step 2: the attempt is stuck with its code.
        ConnectionProgress.set(ConnectionProgress.State(phase = ConnectionProgress.Phase.CONNECTING, wireless = true, step = 2,
            startedAt = 7L))
        val host = Robolectric.buildActivity(CarPlayHostActivity::class.java).get()
        host.showProblem(SetupProblem.WIRELESS_RETRIES_STOPPED, "[WIFI_P2P_RECOVERY] busy", true)
        P2pRecovery.onWirelessFailure(host, SetupProblem.WIRELESS_RETRIES_STOPPED, "[WIFI_P2P_RECOVERY] busy")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        controller.resume().windowFocusChanged(true)
        assertEquals("Reset CarPlay Wi-Fi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    /** Steps opened by "All steps" (the v11 home row hides its button; the projection screen has one) come on screen on the home page. */
    @Test
    @Config(qualifiers = "w1280dp-h400dp-land")
    fun openedStepsComeOnScreen() {
        // In the 400dp-high configuration the page must scroll to bring stepsFocus into view;
        // scrollY above zero shows that it did.
        val activity = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        ConnectionProgress.set(ConnectionProgress.State(phase = ConnectionProgress.Phase.CONNECTING, wireless = true, step = 2,
            stepsExpanded = true))
        activity.go("home")
        shadowOf(Looper.getMainLooper()).idle()
        var scroll: View? = activity.stepsFocus
        while (scroll !is ScrollView) scroll = scroll!!.parent as View
        assertTrue(scroll.scrollY > 0)
    }
}
