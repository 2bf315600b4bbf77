/*
 * Renders one connection-status model as a card-styled row: a tone icon, a text column (title, sub
 * line, path lines with dots, step segments, Wi-Fi card) and a strip of action buttons. bind
 * copies a ConnectionUi.Row into these child views, and bindWifiCard fills the card. Each keeps a
 * key of what it last built, and the path lines, the buttons and the card are rebuilt only when
 * their key changes. onMeasure picks the one-line or stacked arrangement from the buttons' natural
 * width and stores it in stacked, which onLayout then reads, so layout depends on a measure pass
 * having run first. ToneIcon draws the status glyph and keeps redrawing itself while busy, and
 * wifiCardView builds the card's credential lines and QR image.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import com.carup.car.R
import com.evvelin.xcertplay.network.WirelessHotspotInfo
import com.evvelin.xcertplay.orchestration.WifiCredentialQr
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import kotlin.math.max

/**
 * Connection-status row: a tone icon, a title, an optional sub line, path lines with
 * status dots, step segments, the Wi-Fi card ([bindWifiCard]) and action buttons.
 *
 *  - it takes a [ConnectionUi.Row];
 *  - [bind] is idempotent and cheap: path and button views are only rebuilt when
 *    their content changes;
 *  - `connection-status-*` tags mark the row, its path lines and its buttons.
 *
 * Layout is custom ([ViewGroup]) so it switches between one line (wide) and a
 * stacked column with the buttons below the text (narrow).
 */
/**
 * The step unit of a status title: the ideographic full stop that ends a Chinese step title is
 * drawn as a plain period.
 */
private val STEP_UNIT = Regex("\u3002")

/**
 * onAction receives the RowAction of whichever button was tapped; each button's click listener
 * built in bind captures its own action.
 */
class ConnectionStatusRow(
    activity: ComponentActivity,
    val onAction: (ConnectionUi.RowAction) -> Unit,
) : ViewGroup(activity) {

    private val density = resources.displayMetrics.density
    // Truncates rather than rounds: at density 2.75, dp(18) is 49.5 and becomes 49.
    fun dp(v: Int) = (v * density).toInt()

    @JvmField internal val icon = ToneIcon(activity)
    private val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    @JvmField internal val title = text(17f, Glass.current.text, bold = true)
    @JvmField internal val sub = text(14f, Glass.current.muted, bold = false)
    private val paths = SplitColumn(activity, dp(18), dp(4), 1)
    private val segments = StepSegmentsView(activity)
    private val wifiCard = LinearLayout(activity).apply { visibility = GONE }
    @JvmField internal val buttons = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    // Idempotency guard: re-binding the same model every round must not rebuild views.
    private var shownPaths: Any = emptyList<String>()
    // Typed Any and compared with a fresh List by equality. An empty model on the first bind
    // therefore matches and builds nothing.
    private var shownButtons: Any = emptyList<String>()
    // Starts null, which equals the key for a null info. A first bindWifiCard(null) returns early,
    // and the card stays GONE as constructed.
    private var shownCard: String? = null

    // Written only by onMeasure and read by onLayout.
    private var stacked = false

    init {
        addView(icon, LayoutParams(dp(28), dp(28)))
        texts.addView(title, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        texts.addView(sub, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(2) })
        texts.addView(paths, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
        texts.addView(segments, LinearLayout.LayoutParams(MATCH_PARENT, dp(5)).apply { topMargin = dp(8) })
        texts.addView(wifiCard, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        // Sizes and positions come from onMeasure and onLayout, not from these layout params.
        addView(texts, android.view.ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(buttons, android.view.ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        setBackgroundCompat(Glass.panel(activity, Glass.Kind.CARD, 20f))
        setPadding(dp(18), dp(12), dp(18), dp(12))
        // onMeasure enforces the same 76dp floor on the measured height.
        minimumHeight = dp(76)
        tag = "connection-status-row"
    }

    /** Idempotently rebuild this row's content from [row]. Safe to call every round. */
    fun bind(row: ConnectionUi.Row) {
        // The ToneIcon setter invalidates only when the tone actually changes.
        icon.tone = row.tone

        // Every U+3002 in the title becomes a plain period; the rest of the text is unchanged.
        title.text = STEP_UNIT.replace(row.title) { "." }
        // INFO keeps the normal text color here, while ToneIcon draws the INFO icon in the muted
        // color.
        title.setTextColor(when (row.tone) {
            ConnectionUi.Tone.BAD -> Glass.current.bad
            ConnectionUi.Tone.OK -> Glass.current.good
            ConnectionUi.Tone.BUSY -> Glass.current.accent
            ConnectionUi.Tone.INFO -> Glass.current.text
        })

        sub.text = row.sub ?: ""
        // Both a null and an empty sub hide the line, so it takes no vertical space.
        sub.visibility = if (row.sub.isNullOrEmpty()) GONE else VISIBLE

        // The key is each path's text followed by its dot's string form, so a change to either the
        // text or the dot triggers a rebuild.
        val pathRows = row.paths.map { "${it.text}${it.dot}" }
        if (pathRows != shownPaths) {
            shownPaths = pathRows
            // All path lines are replaced together; none is updated in place.
            paths.removeAllViews()
            row.paths.forEach { p ->
                paths.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        DotView(
                            context,
                            when (p.dot) {
                                ConnectionUi.Dot.OFF -> Glass.current.muted
                                ConnectionUi.Dot.CALLING -> Glass.current.accent
                                ConnectionUi.Dot.ON -> Glass.current.good
                            },
                        ),
                        LinearLayout.LayoutParams(dp(9), dp(9)).apply { setMarginEndCompat(dp(7)) },
                    )
                    addView(text(15f, Glass.current.text, bold = false).apply { this.text = p.text },
                        LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
                    tag = "connection-status-path"
                }, android.view.ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            }
        }
        // Visibility is set on every bind, even when the lines were not rebuilt.
        paths.visibility = if (row.paths.isEmpty()) GONE else VISIBLE

        segments.visibility = if (row.segments == null) GONE else VISIBLE
        row.segments?.let {
            val s = segments.segments
            // The segments are compared field by field. The view gets the new model and redraws
            // only when count, current, stuck or marks differ.
            if (s == null || s.count != it.count || s.current != it.current ||
                s.stuck != it.stuck || s.marks != it.marks
            ) {
                segments.segments = it
                segments.invalidate()
            }
        }

        // The key holds only the label and primary flag. Each listener captures b.action when the
        // button is built, and the buttons are rebuilt only when a label or primary flag changes.
        val buttonKeys = row.buttons.map { "${it.label}${it.primary}" }
        if (buttonKeys != shownButtons) {
            shownButtons = buttonKeys
            buttons.removeAllViews()
            row.buttons.forEachIndexed { i, b ->
                val btn = FitText(context, 1, 13f).apply {
                    text = b.label
                    // This overrides the 13f passed to the FitText constructor.
                    textSize = 18f
                    gravity = Gravity.CENTER
                    maxLines = 1
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setTextColor(
                        if (b.primary) Glass.ON_PRIMARY
                        else Glass.current.text,
                    )
                    setBackgroundCompat(
                        rippleCompat(
                            ColorStateList.valueOf(Glass.current.ripple),
                            Glass.panel(context, if (b.primary) Glass.Kind.PRIMARY else Glass.Kind.CONTROL, 16f),
                            null,
                        )
                    )
                    setPadding(dp(22), 0, dp(22), 0)
                    // The 56dp minimum matches the exact 56dp height that onMeasure gives the
                    // button strip.
                    minHeight = dp(56)
                    isClickable = true
                    isFocusable = true
                    contentDescription = b.label
                    tag = "connection-status-button"
                    setOnClickListener { onAction(b.action) }
                }
                buttons.addView(btn, LinearLayout.LayoutParams(WRAP_CONTENT, dp(56)).apply {
                    // This 10dp start margin is the same gap that onMeasure subtracts when
                    // splitting the buttons into columns.
                    if (i > 0) setMarginStartCompat(dp(10))
                })
            }
        }
        buttons.visibility = if (row.buttons.isEmpty()) GONE else VISIBLE
    }

    /**
     * The Wi-Fi card under the row ([ConnectionProgress.State.wifiCardShown]): the car's Wi-Fi
     * [info] (null hides it), its password while [passwordShown] says so, and its QR code.
     */
    fun bindWifiCard(info: WirelessHotspotInfo?, passwordShown: () -> Any?, togglePassword: () -> Any?) {
        // The key combines ssid, passphrase and the current passwordShown() result, so toggling
        // the password changes the key and rebuilds the card. A null info gives a null key.
        val key = info?.let { "${it.ssid}${it.passphrase}${passwordShown()}" }
        if (key == shownCard) return
        shownCard = key
        wifiCard.removeAllViews()
        wifiCard.visibility = if (info == null) GONE else VISIBLE
        // Only a result of exactly true shows the password. Any other value, including null, shows
        // the masked form.
        if (info != null) wifiCard.addView(wifiCardView(context, info, passwordShown() == true, togglePassword))
    }

    private fun text(size: Float, color: Int, bold: Boolean) = TextView(context).apply {
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val W = MeasureSpec.getSize(widthMeasureSpec)
        // Padding wider than the spec is clamped to zero, so later subtractions start from zero
        // rather than a negative width.
        val innerW = (W - paddingLeft - paddingRight).coerceAtLeast(0)
        // Room for the 28dp icon plus a 12dp gap before the text column.
        val leadSlot = dp(28) + dp(12)
        icon.measure(
            MeasureSpec.makeMeasureSpec(dp(28), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dp(28), MeasureSpec.EXACTLY),
        )
        val unconstrained = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // An earlier narrow pass may have split the buttons into equal columns; measure
        // them at their natural widths again.
        val buttonViews = (0 until buttons.childCount).map { buttons.getChildAt(it) }
        buttonViews.forEach { child ->
            (child.layoutParams as LinearLayout.LayoutParams).width = WRAP_CONTENT
        }
        // Width is unconstrained to get the natural width; height is fixed at 56dp.
        buttons.measure(unconstrained, MeasureSpec.makeMeasureSpec(dp(56), MeasureSpec.EXACTLY))
        // A GONE button strip counts as zero width, which never triggers stacking.
        val bW = if (buttons.visibility == GONE) 0 else buttons.measuredWidth
        // Decide stacking BEFORE measuring texts, so one pass sets the text width in
        // the correct mode. Stack only when the single line would leave the text
        // column narrower than 240dp.
        stacked = bW != 0 && (innerW - leadSlot - dp(14) - bW) < dp(240)
        // With the numbers above, a stacked row gives the text column 524, and a one-line row with
        // bW 200 gives it 310.
        val textW = innerW - leadSlot - if (stacked) 0 else (if (bW > 0) bW + dp(14) else 0)
        texts.measure(MeasureSpec.makeMeasureSpec(textW.coerceAtLeast(0), MeasureSpec.EXACTLY), unconstrained)
        val lineH = if (stacked) {
            // Text column, then a 10dp gap, then the 56dp button strip; onLayout uses the same
            // offsets.
            texts.measuredHeight + dp(10) + dp(56)
        } else {
            // Tallest of the text column, the 56dp buttons (when present) and the 28dp icon.
            max(texts.measuredHeight, max(if (bW > 0) dp(56) else 0, dp(28)))
        }
        if (stacked && bW > innerW) {
            // The buttons are wider than the row: split it into equal columns.
            val gap = dp(10)
            val buttonCount = buttonViews.size
            // Example: innerW 300, three buttons and a 10dp gap give (300-20)/3 = 93 each. The
            // integer remainder is left unused at the strip's end.
            val columnW = ((innerW - (buttonCount - 1) * gap) / buttonCount).coerceAtLeast(0)
            buttonViews.forEach { child ->
                (child.layoutParams as LinearLayout.LayoutParams).width = columnW
            }
            buttons.measure(
                MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(56), MeasureSpec.EXACTLY),
            )
        } else {
            // Without the split, the strip is measured again at its natural widths after the reset
            // above.
            buttons.measure(unconstrained, MeasureSpec.makeMeasureSpec(dp(56), MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(W, max(lineH + paddingTop + paddingBottom, dp(76)))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val W = r - l
        val H = b - t
        // RTL is read from the row's own layout direction.
        val rtl = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL
        // Layout offsets are physical pixels. Feed a physical left edge into every
        // slot so RTL mirrors the whole row consistently.
        fun place(view: View, left: Int, top: Int) {
            // Mirrors around the row width. For W 600, left 18 and width 28, RTL places the view
            // at x 554.
            val x = if (rtl) W - left - view.measuredWidth else left
            view.layout(x, top, x + view.measuredWidth, top + view.measuredHeight)
        }
        val leadSlot = dp(28) + dp(12)
        if (!stacked) {
            val contentH = H - paddingTop - paddingBottom
            val left = paddingLeft
            // In the one-line mode, each child is centred vertically in the height inside the
            // padding.
            place(icon, left, paddingTop + (contentH - icon.measuredHeight) / 2)
            place(texts, left + leadSlot, paddingTop + (contentH - texts.measuredHeight) / 2)
            if (buttons.visibility != GONE) {
                // The buttons are pinned to the far edge, which is the left edge under RTL via
                // place.
                place(buttons, W - paddingRight - buttons.measuredWidth,
                    paddingTop + (contentH - buttons.measuredHeight) / 2)
            }
        } else {
            place(icon, paddingLeft,
                paddingTop + ((texts.measuredHeight - icon.measuredHeight).coerceAtLeast(0)) / 2)
            place(texts, paddingLeft + leadSlot, paddingTop)
            // The strip sits 10dp below the text column and ends at the far edge; after a column
            // split it fills innerW.
            place(buttons, W - paddingRight - buttons.measuredWidth,
                paddingTop + texts.measuredHeight + dp(10))
        }
    }

    /** The spinning arc / ok check / i / ! status marker, tone-colored. */
    internal class ToneIcon(activity: ComponentActivity) : View(activity) {
        /**
         * Defaults to INFO until bind sets a tone.
         */
        var tone: ConnectionUi.Tone = ConnectionUi.Tone.INFO
            set(value) {
                if (field != value) {
                    field = value
                    invalidate()
                }
            }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        private val oval = RectF()

        override fun onDraw(canvas: Canvas) {
            val d = resources.displayMetrics.density
            // Drawing uses the top-left square of side s, the smaller dimension.
            val s = minOf(width, height).toFloat()
            paint.strokeWidth = 2.6f * d
            // Insetting the oval by the stroke width keeps the round stroke inside the view
            // bounds.
            val pad = paint.strokeWidth
            oval.set(pad, pad, s - pad, s - pad)
            paint.color = when (tone) {
                ConnectionUi.Tone.OK -> Glass.current.good
                ConnectionUi.Tone.BAD -> Glass.current.bad
                ConnectionUi.Tone.BUSY -> Glass.current.accent
                ConnectionUi.Tone.INFO -> Glass.current.muted
            }
            when (tone) {
                ConnectionUi.Tone.BUSY -> {
                    // One full turn per second: uptimeMillis mod 1000 times 0.36 gives 0 to 359.64
                    // degrees. For example, 500 ms gives 180.
                    val start = (SystemClock.uptimeMillis() % 1000L) * 0.36f
                    canvas.drawArc(oval, start, 270f, false, paint)
                    // Redraws about every 80ms while the view is shown. Once it is hidden the loop
                    // stops, and it resumes only when something else invalidates the view.
                    if (isShown) postInvalidateDelayed(80L)
                }
                ConnectionUi.Tone.OK -> {
                    canvas.drawOval(oval, paint)
                    // The same centre serves as both x and y because the drawing area is square.
                    val cx = s / 2f
                    // Two strokes form the check mark: a short one down to the bottom point, then
                    // a longer one up to the right.
                    canvas.drawLine(cx - s * 0.20f, cx, cx - s * 0.04f, cx + s * 0.16f, paint)
                    canvas.drawLine(cx - s * 0.04f, cx + s * 0.16f, cx + s * 0.22f, cx - s * 0.14f, paint)
                }
                else -> {
                    canvas.drawOval(oval, paint)
                    fill.color = paint.color
                    fill.textSize = s * 0.58f
                    val glyph = if (tone == ConnectionUi.Tone.BAD) "!" else "i"
                    // Offsetting by half of ascent plus descent centres the glyph vertically on
                    // s/2.
                    val cy = s / 2f - (fill.descent() + fill.ascent()) / 2f
                    canvas.drawText(glyph, s / 2f, cy, fill)
                }
            }
        }
    }

    private class DotView(context: Context, private val color: Int) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(canvas: Canvas) {
            paint.color = color
            // A filled circle as large as the smaller side allows, centred in the view.
            canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
        }
    }
}

/**
 * A Wi-Fi card: the network's name and password (dots unless [shown]), a button that shows or hides
 * the password ([toggle]), and the network's QR code, which a tap enlarges (WifiModeClickListener 0).
 */
fun wifiCardView(context: Context, info: WirelessHotspotInfo, shown: Boolean, toggle: () -> Any?): View {
    // Kept as a float; each size below multiplies it and truncates.
    val dp = context.resources.displayMetrics.density
    // NONE maps to NOPASS and WEP to WEP; every other security value is encoded as WPA.
    val security = when (info.security) {
        Iap2WirelessSecurity.NONE -> WifiCredentialQr.Security.NOPASS
        Iap2WirelessSecurity.WEP -> WifiCredentialQr.Security.WEP
        else -> WifiCredentialQr.Security.WPA
    }
    val payload = WifiCredentialQr.payload(info.ssid, info.passphrase, security)
    val lines = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    // Creates a 15sp line, appends it to lines and returns it, so callers can style it further.
    fun line(text: String, color: Int) = TextView(context).apply { textSize = 15f; setTextColor(color); this.text = text }.also { lines.addView(it) }
    line(context.getString(R.string.hotspot_name) + ": " + info.ssid, Glass.current.text)
    // The masked form is always eight bullets, whatever the passphrase length.
    line(context.getString(R.string.hotspot_password) + ": " + if (shown) info.passphrase else "•".repeat(8), Glass.current.text)
    line(context.getString(if (shown) R.string.hide_password else R.string.show_password), Glass.current.accent).apply {
        // A 48dp minimum height for the tappable toggle line.
        minHeight = (48 * dp).toInt()
        gravity = Gravity.CENTER_VERTICAL
        setOnClickListener { toggle() }
    }
    return LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(ImageView(context).apply {
            // The bitmap is rendered at 120dp, the same square size as the ImageView's layout
            // params, so it is not rescaled.
            setImageBitmap(QrBitmap.renderText((120 * dp).toInt(), payload))
            contentDescription = context.getString(R.string.wifi_card_title)
            setOnClickListener(WifiModeClickListener(context, 0, payload))
        }, LinearLayout.LayoutParams((120 * dp).toInt(), (120 * dp).toInt()).apply { marginEnd = (16 * dp).toInt() })
        addView(lines)
    }
}
