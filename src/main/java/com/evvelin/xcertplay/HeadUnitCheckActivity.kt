/*
 * Runs a head unit check and shows its findings on one activity. recheck reads HeadUnitCheckProbe
 * on a daemon thread and posts the result back to the UI thread, where findings are derived and
 * render rebuilds the whole page. The state that render draws from is page, shown, inputs,
 * readFailed and findings, and each action changes it and then calls render again. A fix either
 * switches something on and rechecks at once, or starts another screen and sets recheckOnResume,
 * so that onResume reads again. A generation counter drops readings that finish after a newer one
 * has started.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.carup.car.R
import com.evvelin.xcertplay.HeadUnitCapabilities.Status
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.renbedor.v11.Detection
import com.renbedor.v11.QuietPages
import com.renbedor.v11.UiAppearance

/**
 * The head unit check: reads [HeadUnitCheckProbe.read] off the main thread and lists each finding
 * of [HeadUnitCheck.findings] with its status and, where the app can help, a Fix button. A finding
 * opens its own page with Back. Recheck reads again, and so does coming back from a system page
 * that a fix opened. The v11 look ([Detection.apply]) puts the sidebar beside it.
 */
class HeadUnitCheckActivity : Activity() {

    /**
     * OVERVIEW lists every finding; FINDING shows only shown. back() goes from FINDING to
     * OVERVIEW, and from OVERVIEW it finishes.
     */
    enum class Page { OVERVIEW, FINDING }

    /**
     * Set in onDestroy and checked by render and by the probe's UI-thread callback, so a reading
     * that ends after destruction builds no views.
     */
    @JvmField var destroyed = false
    @JvmField var page: Page = Page.OVERVIEW

    /** The last reading; null while the probe runs. */
    @JvmField var inputs: HeadUnitCheck.Inputs? = null
    /**
     * Derived from inputs on each successful reading; empty before the first reading and after a
     * failed one.
     */
    @JvmField var findings: List<HeadUnitCheck.Finding> = emptyList()
    /** The finding shown on [Page.FINDING]. */
    @JvmField var shown: HeadUnitCheck.Finding? = null
    /** The last reading failed; the page says so and offers Recheck. */
    private var readFailed = false
    /** Counts the readings, so that an older one that ends late is dropped. */
    private var generation = 0
    /** A fix opened another screen; coming back reads again. */
    private var recheckOnResume = false

    /**
     * The base context goes through AppLocale.wrap; switchLanguage saves a code and recreates, so
     * the new instance is wrapped again.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, ahead of any view creation, so the views pick it
        // up.
        setTheme(if (UiAppearance.isDark(this)) R.style.Theme_Xcertplay else R.style.Theme_Xcertplay_Light)
        super.onCreate(savedInstanceState)
        // Paired with QuietPages.leave in finish().
        QuietPages.enter(this)
        render()
        recheck()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared first, so a later resume without a new fix does not read again.
        if (recheckOnResume) {
            recheckOnResume = false
            recheck()
        }
    }

    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        QuietPages.leave(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // On a finding page the back key returns to the overview instead of closing the activity.
        if (page != Page.OVERVIEW) back() else super.onBackPressed()
    }

    /** Reads the probe again; the screen shows "checking" until the reading is in. */
    fun recheck() {
        // Two quick Recheck taps make generation 1 and then 2; if reading 1 ends last, its mine is
        // 1, not 2, and it is dropped.
        val mine = ++generation
        // With inputs null, render shows the reading message until the callback fills it.
        inputs = null
        readFailed = false
        render()
        val app = applicationContext
        Thread({
            // An exception in the probe becomes null, which the callback treats like a failed
            // reading.
            val read = runCatching { HeadUnitCheckProbe.read(app) }.getOrNull()
            runOnUiThread {
                // A reading that is stale or arrives after destruction leaves the state untouched.
                if (destroyed || mine != generation) return@runOnUiThread
                inputs = read
                readFailed = read == null
                findings = read?.let { HeadUnitCheck.findings(it) } ?: emptyList()
                render()
            }
        }, "head-unit-check").apply { isDaemon = true }.start()
    }

    fun back() {
        if (page == Page.OVERVIEW) {
            finish()
            return
        }
        page = Page.OVERVIEW
        shown = null
        render()
    }

    fun open(finding: HeadUnitCheck.Finding) {
        shown = finding
        page = Page.FINDING
        render()
    }

    /** Runs [fix]; a system page is opened through [SystemPageActivity], which closes on return. */
    fun fix(fix: HeadUnitFixes.Fix) {
        // An exception in apply becomes a result with no intent and not ready, which ends in the
        // failed toast.
        val result = runCatching { apply(fix) }
            .getOrElse { HeadUnitFixes.Result(false, null, HeadUnitFixes.Note.FAILED) }
        val open = result.open
        when {
            open != null -> {
                // Set before startActivity so the return from the opened screen rereads; cleared
                // again if the start throws.
                recheckOnResume = true
                // Only SYSTEM_PAGE results go through SystemPageActivity; others, such as the VPN
                // consent, are started directly.
                val intent = if (result.note == HeadUnitFixes.Note.SYSTEM_PAGE)
                    Intent(this, SystemPageActivity::class.java).putExtra(SYSTEM_PAGE, open)
                else open
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    recheckOnResume = false
                    Toast.makeText(this, R.string.open_this_setting_from_your_car_s_settings_app, Toast.LENGTH_LONG).show()
                }
            }
            // Ready with nothing to open means the fix took effect here, so the check reads again
            // at once.
            result.ready -> {
                Toast.makeText(this, R.string.chk_fix_done, Toast.LENGTH_SHORT).show()
                recheck()
            }
            else -> Toast.makeText(this, R.string.chk_fix_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /** What each fix does: Bluetooth is switched on here; the others open the system's page. */
    private fun apply(fix: HeadUnitFixes.Fix): HeadUnitFixes.Result = when (fix) {
        HeadUnitFixes.Fix.BLUETOOTH -> {
            val adapter = bluetoothAdapterCompat()
            // Only an exact true counts as switched on; a null adapter or any other result sends
            // the person to the Bluetooth page.
            val on = adapter != null && HeadUnitFixesAction(adapter, 0).invoke() == true
            if (on) HeadUnitFixes.Result(true, null, HeadUnitFixes.Note.NONE)
            else HeadUnitFixes.Result(false, QrBitmap.page(this, SystemSettingsShortcuts.Page.BLUETOOTH), HeadUnitFixes.Note.SYSTEM_PAGE)
        }
        HeadUnitFixes.Fix.HOTSPOT ->
            HeadUnitFixes.Result(false, QrBitmap.page(this, SystemSettingsShortcuts.Page.TETHER), HeadUnitFixes.Note.SYSTEM_PAGE)
        // The package URI points the write-settings page at this app's own entry.
        HeadUnitFixes.Fix.WRITE_SETTINGS -> HeadUnitFixes.Result(false,
            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")), HeadUnitFixes.Note.SYSTEM_PAGE)
        // The VPN consent is the system's own dialog, started directly.
        HeadUnitFixes.Fix.VPN_CONSENT -> VpnService.prepare(this)
            ?.let { HeadUnitFixes.Result(false, it, HeadUnitFixes.Note.NONE) }
            ?: HeadUnitFixes.Result(true, null, HeadUnitFixes.Note.NONE)
        // Usage access has no in-app path; it always goes to the system page.
        HeadUnitFixes.Fix.USAGE_ACCESS -> HeadUnitFixes.Result(false,
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), HeadUnitFixes.Note.SYSTEM_PAGE)
    }

    /**
     * Texts without arguments use plain getString; otherwise the arguments are spread into the
     * format string.
     */
    fun text(t: HeadUnitCheck.Text): String =
        if (t.args.isEmpty()) getString(t.id) else getString(t.id, *t.args)

    /** Builds the page again, then lets the v11 look wrap it. */
    fun render() {
        if (destroyed) return
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // UiAppearance.color takes the light-theme background colour as its input.
        root.setBackgroundColor(UiAppearance.color(this, 0xfff1f7ff.toInt()))
        root.setPadding(dp(20), dp(14), dp(20), dp(14))
        root.addView(header())
        val scroll = ScrollView(this)
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        scroll.addView(column)
        // Copied to a local so the null check in the when can smart-cast it.
        val current = shown
        when {
            // The finding page wins even while a reading runs; otherwise a failed reading, then a
            // running one, then the overview.
            page == Page.FINDING && current != null -> findingPage(column, current)
            inputs == null && readFailed -> {
                column.addView(label(getString(R.string.chk_read_failed), 16f, false))
                column.addView(action(getString(R.string.chk_recheck)) { recheck() }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)))
            }
            inputs == null -> column.addView(label(getString(R.string.chk_reading), 16f, false))
            else -> overview(column)
        }
        // Height 0 with weight 1 lets the scroll view take all the height left below the header.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        Detection.apply(this)
    }

    /** Title and the page actions: Back, Recheck, English, 中文 and the language picker. */
    private fun header(): View {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(label(getString(R.string.head_unit_check), 22f, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val actions = LinearLayout(this)
        actions.orientation = LinearLayout.HORIZONTAL
        actions.addView(action(getString(R.string.back)) { back() })
        actions.addView(action(getString(R.string.chk_recheck)) { recheck() })
        // These labels are literal, so each language's name reads the same whatever language is
        // active.
        actions.addView(action("English") { switchLanguage("en") })
        actions.addView(action("中文") { switchLanguage("zh") })
        val language = action("🌐") { AppLocale.showPicker(this) }
        language.contentDescription = getString(R.string.language_app_language)
        language.setOnLongClickListener(DiPlayLongClick(this, 1))
        actions.addView(language)
        row.addView(actions)
        return row
    }

    private fun switchLanguage(code: String) {
        AppLocale.save(this, code)
        // recreate() rebuilds the activity, so attachBaseContext applies the saved code.
        recreate()
    }

    private fun overview(column: LinearLayout) {
        // The verdict card falls to the good text for any verdict that is not BAD or WARN.
        val verdict = HeadUnitCheck.verdict(findings)
        val card = card(verdict)
        card.addView(label(getString(when (verdict) {
            Status.BAD -> R.string.chk_verdict_bad
            Status.WARN -> R.string.chk_verdict_warn
            else -> R.string.chk_verdict_good
        }), 18f, true))
        card.addView(action(getString(R.string.chk_recheck)) { recheck() }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)))
        column.addView(card, cardParams())
        // The whole card opens the finding; the Fix button inside it handles its own tap.
        for (finding in findings) {
            val row = card(finding.status)
            row.addView(label(text(finding.title), 17f, true))
            row.addView(label(text(finding.detail), 14f, false))
            val fix = finding.fix
            // finding.fix is read into a local so the lambda gets a non-null value.
            if (fix != null) row.addView(action(getString(R.string.chk_fix)) { fix(fix) }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)))
            row.isClickable = true
            row.contentDescription = text(finding.title)
            row.setOnClickListener { open(finding) }
            column.addView(row, cardParams())
        }
    }

    private fun findingPage(column: LinearLayout, finding: HeadUnitCheck.Finding) {
        val card = card(finding.status)
        card.addView(label(text(finding.title), 20f, true))
        card.addView(label(text(finding.detail), 16f, false))
        val fix = finding.fix
        if (fix != null) card.addView(action(getString(R.string.chk_fix)) { fix(fix) }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)))
        column.addView(card, cardParams())
    }

    private fun card(status: Status): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(16), dp(12), dp(16), dp(12))
        card.background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(UiAppearance.color(this@HeadUnitCheckActivity, 0xffffffff.toInt()))
            // The when covers all four statuses, so every card gets a border colour.
            setStroke(dp(2), when (status) {
                Status.GOOD -> 0xff2e9d62.toInt()
                Status.WARN -> 0xffe0a100.toInt()
                Status.BAD -> 0xffd64545.toInt()
                Status.INFO -> 0xff8fa3bf.toInt()
            })
        }
        return card
    }

    private fun cardParams() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }

    private fun label(text: String, sp: Float, bold: Boolean) = TextView(this).apply {
        this.text = text
        textSize = sp
        // White text on the dark theme, a dark blue-grey on the light one.
        setTextColor(if (UiAppearance.isDark(this@HeadUnitCheckActivity)) 0xffffffff.toInt() else 0xff1c2738.toInt())
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun action(text: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        textSize = 16f
        gravity = Gravity.CENTER
        setPadding(dp(14), dp(6), dp(14), dp(6))
        // Actions are clickable, focusable text views rather than buttons.
        setTextColor(0xff2f6fed.toInt())
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 20dp at density 2.625 is 52.5,
     * plus 0.5 gives 53.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * SYSTEM_PAGE is the key that fix() uses to put the intent to open into the SystemPageActivity
     * intent.
     */
    companion object {
        /** The extra that carries the system page for [SystemPageActivity]. */
        const val SYSTEM_PAGE = "com.evvelin.xcertplay.extra.SYSTEM_PAGE"
    }
}
