/*
 * Opens the main activity on its settings page in a tall portrait configuration, runs Home.apply
 * over it and inspects the result through Home's view lookup helpers. Preferences written before
 * launch select the wireless link mode, which decides what the connection section shows.
 */
package com.renbedor.v11

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.DiPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The v11 look on the settings page: section order, the moved music buffer and the inserted blocks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w640dp-h1400dp-port-mdpi")
class SettingsRestyleTest {
    @Test
    fun v11FindsAndRearrangesTheSettingsSections() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, DiPlayActivity::class.java).putExtra("page", "settings")
        // The settings page is chosen by the intent extra; idling the main looper lets posted
        // layout work finish before Home.apply runs.
        val a = Robolectric.buildActivity(DiPlayActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        Home.apply(a)
        val root = a.findViewById<View>(android.R.id.content)
        // Each title in SETTINGS_TITLES must resolve to a card, looked up by its displayed string.
        val cards = Home.SETTINGS_TITLES.map { Home.sectionCardView(root, a.getString(it)) }
        cards.forEach { assertNotNull(it) }
        val column = cards[0]!!.parent as ViewGroup
        // Sorting by position in the shared parent must leave the list unchanged, so the cards
        // appear in SETTINGS_TITLES order.
        assertEquals(cards, cards.sortedBy { column.indexOfChild(it) })

        val audio = Home.sectionCardView(root, a.getString(R.string.audio_routing))!!
        // The music buffer row is present in the audio section.
        assertNotNull(Home.musicBufferRow(audio, a.getString(R.string.music_buffer)))
        val display = Home.sectionCardView(root, a.getString(R.string.display_and_performance))!!
        // The row left in the display section is hidden rather than removed.
        assertEquals(View.GONE, Home.musicBufferRow(display, a.getString(R.string.music_buffer))!!.visibility)
        assertNotNull(Home.findTag(display, AutoVideo.TAG))

        val connection = Home.sectionCardView(root, a.getString(R.string.connection))!!
        val block = Home.findTag(connection, ConnectionSettings.TAG) as LinearLayout
        // The tagged connection block sits directly after the wireless link row.
        assertEquals(Home.directChildWithText(connection, a.getString(R.string.wireless_link_row)) + 1, connection.indexOfChild(block))
        // With no link preference written, the block's first line is the automatic link
        // description.
        assertEquals(a.getString(R.string.conn_link_auto_desc), (block.getChildAt(0) as TextView).text.toString())
        assertNotNull(Home.findTag(root, AppearancePage.TAG))
        // Applying the page leaves the appearance preference at auto, its default.
        assertTrue(app.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("appearance", "auto") == "auto")
    }

    @Test
    fun chosenLinkShowsItsDescriptionUnderTheWirelessLink() {
        val app = RuntimeEnvironment.getApplication()
        // Turning automatic selection off and choosing WIFI_P2P should make the block show only
        // that link's description.
        app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putBoolean("wireless_hotspot_auto_select", false).putString("wireless_hotspot_mode", "WIFI_P2P").commit()
        val intent = Intent(app, DiPlayActivity::class.java).putExtra("page", "settings")
        val a = Robolectric.buildActivity(DiPlayActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        Home.apply(a)
        val connection = Home.sectionCardView(a.findViewById(android.R.id.content), a.getString(R.string.connection))!!
        val block = Home.findTag(connection, ConnectionSettings.TAG) as LinearLayout
        // A single line: the chosen link's description, with no automatic one.
        assertEquals(1, block.childCount)
        assertEquals(a.getString(R.string.link_desc_p2p), (block.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun carHotspotModeOnANewerCarGetsTheManualPanel() {
        val app = RuntimeEnvironment.getApplication()
        // MANUAL mode replaces the system hotspot rows with the manual steps.
        app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putBoolean("wireless_hotspot_auto_select", false).putString("wireless_hotspot_mode", "MANUAL").commit()
        val intent = Intent(app, DiPlayActivity::class.java).putExtra("page", "settings")
        val a = Robolectric.buildActivity(DiPlayActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        Home.apply(a)
        val connection = Home.sectionCardView(a.findViewById(android.R.id.content), a.getString(R.string.connection))!!
        // The system hotspot rows (this Android can't switch it) gave way to the manual steps.
        assertEquals(-1, Home.directChildWithText(connection, a.getString(R.string.hs273_switch)))
        val texts = ArrayList<TextView>()
        // Exactly one empty-state line appears, since no hotspot details were saved.
        Home.collectExactText(connection, "No hotspot details saved", texts)
        assertEquals(1, texts.size)
    }
}
