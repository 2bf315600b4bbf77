/*
 * Glass keeps two fixed palettes and a switchable current one, and builds Panel drawables that
 * paint a translucent rounded surface in the colours of a palette. panel() reads current when it
 * is called and passes the screen density, so a panel keeps the palette it was built with even if
 * current changes later. Panel works out all geometry and shaders in onBoundsChange, and draw only
 * paints the stored rects. Alpha and colour filters are spread over the four paints, and the
 * constant state rebuilds a matching panel from the same four arguments.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.math.min

object Glass {
    /**
     * A kind picks its top and bottom fill colours from Palette.fills and its rim gradient from
     * Palette.rim; each palette must map all seven kinds, or Panel.onBoundsChange throws.
     */
    enum class Kind { CARD, CONTROL, PRIMARY, SELECTED, TILE, TILE_PRIMARY, BADGE }

    /** Text and icon colour on a [Kind.PRIMARY] (accent) surface. */
    const val ON_PRIMARY: Int = 0xFFFFFFFF.toInt()

    /** The light palette, in use until the app switches [current]. */
    @JvmField
    val LIGHT = Palette(
        dark = false,
        text = 0xFF1C1F24.toInt(),
        muted = 0xFF6B7280.toInt(),
        accent = 0xFF2F6FEB.toInt(),
        good = 0xFF1E9E5A.toInt(),
        warning = 0xFFD98A00.toInt(),
        bad = 0xFFD93B3B.toInt(),
        divider = 0x1F000000,
        base = 0xFFEEF1F5.toInt(),
        ripple = 0x22000000,
        badgeIcon = 0xFFFFFFFF.toInt(),
        backdrop = intArrayOf(0xFFF4F6FA.toInt(), 0xFFE6EAF1.toInt()),
        glows = emptyList<Int>(),
        fills = mapOf(
            Kind.CARD to (0xCCFFFFFF.toInt() to 0xB3F7F9FC.toInt()),
            Kind.CONTROL to (0xE6FFFFFF.toInt() to 0xCCF1F4F8.toInt()),
            Kind.PRIMARY to (0xFF4A84F0.toInt() to 0xFF2F6FEB.toInt()),
            Kind.SELECTED to (0xFFDCE8FD.toInt() to 0xFFC9DBFB.toInt()),
            Kind.TILE to (0xD9FFFFFF.toInt() to 0xBFF3F6FA.toInt()),
            Kind.TILE_PRIMARY to (0xFF4A84F0.toInt() to 0xFF2F6FEB.toInt()),
            Kind.BADGE to (0xFFD93B3B.toInt() to 0xFFC42F2F.toInt()),
        ),
        rim = { kind ->
            if (kind == Kind.PRIMARY || kind == Kind.TILE_PRIMARY) {
                // Three rim stops, matched in onBoundsChange to the positions 0, 0.55 and 1, so
                // each rim array must hold exactly three colours.
                intArrayOf(0x66FFFFFF, 0x1FFFFFFF, 0x33000000)
            } else {
                intArrayOf(0xB3FFFFFF.toInt(), 0x33FFFFFF, 0x14000000)
            }
        },
        edge = 0x14000000,
        sheen = 0x80FFFFFF.toInt()
    )

    /** The dark palette, for night and for the dark appearance; same roles as [LIGHT]. */
    @JvmField
    val DARK = Palette(
        dark = true,
        text = 0xFFEDF3FF.toInt(),
        muted = 0xFFA8B8D0.toInt(),
        accent = 0xFF79ADFF.toInt(),
        good = 0xFF4CC38A.toInt(),
        warning = 0xFFF2B441.toInt(),
        bad = 0xFFFF6B6B.toInt(),
        divider = 0x1FFFFFFF,
        base = 0xFF101827.toInt(),
        ripple = 0x33FFFFFF,
        badgeIcon = 0xFFFFFFFF.toInt(),
        backdrop = intArrayOf(0xFF141F30.toInt(), 0xFF0B1220.toInt()),
        glows = emptyList<Int>(),
        fills = mapOf(
            Kind.CARD to (0xE61C2738.toInt() to 0xCC162133.toInt()),
            Kind.CONTROL to (0xF0243247.toInt() to 0xE61C2738.toInt()),
            Kind.PRIMARY to (0xFF4A84F0.toInt() to 0xFF2F6FEB.toInt()),
            Kind.SELECTED to (0xFF1A304B.toInt() to 0xFF162B47.toInt()),
            Kind.TILE to (0xE61C2738.toInt() to 0xCC162133.toInt()),
            Kind.TILE_PRIMARY to (0xFF4A84F0.toInt() to 0xFF2F6FEB.toInt()),
            Kind.BADGE to (0xFFD93B3B.toInt() to 0xFFC42F2F.toInt()),
        ),
        rim = { kind ->
            if (kind == Kind.PRIMARY || kind == Kind.TILE_PRIMARY) {
                intArrayOf(0x66FFFFFF, 0x1FFFFFFF, 0x33000000)
            } else {
                intArrayOf(0x33FFFFFF, 0x14FFFFFF, 0x33000000)
            }
        },
        edge = 0x33000000,
        sheen = 0x26FFFFFF
    )

    /** The palette the screens draw with. */
    @JvmField
    var current: Palette = LIGHT

    /** A [Panel] of [kind] in the [current] palette; a negative [radiusDp] rounds the ends fully. */
    fun panel(context: Context, kind: Kind, radiusDp: Float): Panel =
        Panel(current, kind, radiusDp, context.resources.displayMetrics.density)

    /** Colours and gradients shared by the glass surfaces. */
    class Palette(
        val dark: Boolean,
        val text: Int,
        @JvmField val muted: Int,
        @JvmField val accent: Int,
        @JvmField val good: Int,
        val warning: Int,
        @JvmField val bad: Int,
        @JvmField val divider: Int,
        val base: Int,
        val ripple: Int,
        val badgeIcon: Int,
        val backdrop: IntArray,
        val glows: List<*>,
        val fills: Map<Kind, Pair<Int, Int>>,
        val rim: (Kind) -> IntArray,
        val edge: Int,
        val sheen: Int
    )

    /**
     * One translucent panel: surface gradient, top sheen, optional drop edge and an inner rim
     * stroke. Each layer is its own [Paint], so alpha and colour filters are applied per layer.
     */
    class Panel(
        private val palette: Palette,
        private val kind: Kind,
        private val radiusDp: Float,
        private val density: Float
    ) : Drawable() {
        // Corner radius in pixels, derived from radiusDp and density whenever the bounds change.
        private var radius = 0f

        private val fill  = Paint(Paint.ANTI_ALIAS_FLAG)
        private val edge  = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val rim   = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val sheen = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

        private val rect      = RectF()
        private val edgeRect  = RectF()
        private val rimRect   = RectF()
        private val sheenRect = RectF()

        // Fixed once from the palette: when the edge colour has zero alpha, the edge is never
        // drawn and the rim and sheen move outward by the width it would take.
        private val hasEdge = Color.alpha(palette.edge) > 0

        override fun onBoundsChange(bounds: Rect) {
            rect.set(bounds)
            // Height is kept at one pixel or more, so a zero-height bounds still gives a nonzero
            // sheen span; for example, width 200, height 48 and radiusDp -1 give radius 24, while
            // radiusDp 12 at density 2 gives 24.
            val h = rect.height().coerceAtLeast(1f)
            // A negative radius means fully rounded ends.
            radius = if (radiusDp < 0f) min(rect.width(), h) / 2f else radiusDp * density

            // getValue throws NoSuchElementException if the palette has no fill for this kind.
            val (top, bottom) = palette.fills.getValue(kind)
            fill.shader = LinearGradient(0f, rect.top, 0f, rect.bottom, top, bottom, Shader.TileMode.CLAMP)

            val drop = max(1f, density)
            edge.strokeWidth = drop
            edge.color = palette.edge
            // The palette edge alpha is scaled by the current fill alpha, so an alpha set earlier
            // survives a bounds change; edge alpha 51 with fill alpha 128 gives 25.
            edge.alpha = Color.alpha(palette.edge) * fill.alpha / 255
            // Insetting by half the stroke keeps the whole edge stroke inside the bounds.
            edgeRect.set(rect.left + drop / 2f, rect.top + drop / 2f, rect.right - drop / 2f, rect.bottom - drop / 2f)

            val line = if (hasEdge) drop else 0f

            rim.strokeWidth = max(1f, density)
            rim.shader = LinearGradient(
                0f, rect.top, 0f, rect.bottom,
                palette.rim(kind), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
            )

            // The rim stroke is centred on its rect, so at density 2 (edge 2, rim 2) the inset is
            // 3 and the rim covers pixels 2 to 4 from the outside.
            val inset = line + rim.strokeWidth / 2f
            rimRect.set(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset)

            sheen.strokeWidth = max(1f, density * 0.75f)
            // The sheen sits inside the edge and rim; at density 2 the inset is 2 + 2 + 1.5 = 5.5.
            val first = line + rim.strokeWidth + sheen.strokeWidth
            sheenRect.set(rect.left + first, rect.top + first, rect.right - first, rect.bottom - first)
            // The sheen fades from palette.sheen to transparent over 35% of the height, capped at
            // 28 dp, so only its upper part shows; a 48 px panel at density 2 fades over 16.8 px.
            sheen.shader = LinearGradient(
                0f, sheenRect.top, 0f, sheenRect.top + min(h * 0.35f, 28f * density),
                palette.sheen, 0, Shader.TileMode.CLAMP
            )
        }

        // Paint order is fill, then sheen, then the optional edge, then the rim on top.
        override fun draw(canvas: Canvas) {
            val r = radius
            canvas.drawRoundRect(rect, r, r, fill)
            // The sheen radius shrinks so its corners follow the inner curve, clamped at zero for
            // small or square panels; r 24 at density 2 gives 20.5.
            val sheenRadius = r - rim.strokeWidth - sheen.strokeWidth
            canvas.drawRoundRect(sheenRect, max(0f, sheenRadius), max(0f, sheenRadius), sheen)
            if (hasEdge) canvas.drawRoundRect(edgeRect, r, r, edge)
            // The rim radius shrinks by the edge width only when an edge is drawn.
            val rimRadius = r - if (hasEdge) edge.strokeWidth else 0f
            canvas.drawRoundRect(rimRect, max(0f, rimRadius), max(0f, rimRadius), rim)
        }

        // The fill, rim and sheen take the alpha directly, while the edge scales its own palette
        // alpha in the same way as onBoundsChange.
        override fun setAlpha(alpha: Int) {
            fill.alpha = alpha
            rim.alpha = alpha
            sheen.alpha = alpha
            edge.alpha = Color.alpha(palette.edge) * alpha / 255
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            fill.colorFilter = colorFilter
            edge.colorFilter = colorFilter
            rim.colorFilter = colorFilter
            sheen.colorFilter = colorFilter
        }

        // Always reported as translucent, since the fills and strokes carry partial alpha.
        override fun getOpacity() = PixelFormat.TRANSLUCENT

        // newDrawable builds a new Panel from the same palette, kind, radius and density; bounds,
        // alpha and colour filter are not copied to it.
        private val state = object : ConstantState() {
            override fun newDrawable() = Panel(palette, kind, radiusDp, density)
            override fun getChangingConfigurations() = 0
        }
        override fun getConstantState(): ConstantState = state
    }
}
