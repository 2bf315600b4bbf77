/*
 * Loads the picked image at a reduced size, shows it in a CropView under a title row with Cancel
 * and Use actions, and lets the user drag a fixed square frame across it. The frame is kept in
 * bitmap pixels and converted to view pixels only for drawing and for touch deltas, using one
 * scale that fits the whole bitmap into the view. Use crops the bitmap to the frame, passes it
 * through SunTimes.composite and saves it with AirPlayPersistence. Only a save that returns true
 * finishes with RESULT_OK; a failed decode or Cancel finishes with RESULT_CANCELED.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.carup.car.R
import com.renbedor.v11.QuietPages
import com.renbedor.v11.UiAppearance

/**
 * Crops the image in the intent's data to a square: the frame is dragged over the picture, and
 * Use saves the square as the custom CarPlay icon ([AirPlayPersistence.saveCustomAirPlayIcon])
 * and answers RESULT_OK.
 */
class ImageCropActivity : Activity() {

    /** The picture, scaled to fit, with the square [frame] (in bitmap pixels) that is dragged. */
    class CropView(context: Context, @JvmField val bitmap: Bitmap) : View(context) {
        /** The square to keep, in bitmap pixels. */
        @JvmField val frame: Rect
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val shade = Paint().apply { color = 0x99000000.toInt() }
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            // The stroke is 3 dp, converted to pixels with the display density.
            strokeWidth = 3f * context.resources.displayMetrics.density
        }
        /**
         * The last finger position in view pixels; it only advances by the distance that became
         * whole bitmap pixels, so the remainder carries into the next move.
         */
        private var lastX = 0f
        private var lastY = 0f

        /**
         * The frame starts as the largest centered square: for an 800x600 bitmap the side is 600,
         * left is 100 and top is 0, so only horizontal moves have room.
         */
        init {
            val side = minOf(bitmap.width, bitmap.height)
            val left = (bitmap.width - side) / 2
            val top = (bitmap.height - side) / 2
            frame = Rect(left, top, left + side, top + side)
        }

        /**
         * The fit-inside factor from bitmap to view pixels, 1 before layout gives a size. For a
         * 1080x1500 view and an 800x600 bitmap it is min(1.35, 2.5) = 1.35.
         */
        private fun scale(): Float =
            if (width == 0 || height == 0) 1f else minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)

        /**
         * The bitmap's drawn rectangle after scaling, centered in the view.
         */
        private fun shown(): RectF {
            val s = scale()
            val w = bitmap.width * s
            val h = bitmap.height * s
            return RectF((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
        }

        override fun onDraw(canvas: Canvas) {
            val area = shown()
            val s = scale()
            canvas.drawBitmap(bitmap, null, area, paint)
            // The frame converted to view pixels: offset by the drawn area's corner and multiplied
            // by the same scale.
            val f = RectF(area.left + frame.left * s, area.top + frame.top * s, area.left + frame.right * s, area.top + frame.bottom * s)
            // Four bands darken everything outside the frame: full-width bands above and below it,
            // then left and right bands limited to the frame's height so no area is shaded twice.
            canvas.drawRect(area.left, area.top, area.right, f.top, shade)
            canvas.drawRect(area.left, f.bottom, area.right, area.bottom, shade)
            canvas.drawRect(area.left, f.top, f.left, f.bottom, shade)
            canvas.drawRect(f.right, f.top, area.right, f.bottom, shade)
            canvas.drawRect(f, line)
        }

        /** Moves the frame with the finger, kept inside the picture. */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.x
                    lastY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    val s = scale()
                    // Deltas are truncated to whole bitmap pixels. At scale 2, a 3-pixel finger
                    // move gives dx = 1 and lastX advances only 2, leaving 1 pixel for the next
                    // event.
                    val dx = ((event.x - lastX) / s).toInt()
                    val dy = ((event.y - lastY) / s).toInt()
                    lastX += dx * s
                    lastY += dy * s
                    moveBy(dx, dy)
                }
            }
            return true
        }

        fun moveBy(dx: Int, dy: Int) {
            // Clamps so the frame stays inside the bitmap. With the 800x600 example, left 100
            // moved by 150 is clamped to 200, and any dy is clamped back to 0.
            val x = (frame.left + dx).coerceIn(0, bitmap.width - frame.width())
            val y = (frame.top + dy).coerceIn(0, bitmap.height - frame.height())
            frame.offsetTo(x, y)
            invalidate()
        }

        /** The part inside the frame. */
        fun cropped(): Bitmap = Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height())
    }

    /**
     * Null until onCreate has decoded the image; use() does nothing while it is null.
     */
    @JvmField var crop: CropView? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the views built below use it.
        setTheme(if (UiAppearance.isDark(this)) R.style.Theme_Xcertplay else R.style.Theme_Xcertplay_Light)
        super.onCreate(savedInstanceState)
        QuietPages.enter(this)
        // A missing data Uri, an unreadable stream or a decode error all end up as null here.
        val bitmap = intent?.data?.let { decode(it) }
        if (bitmap == null) {
            Toast.makeText(this, R.string.could_not_decode_image, Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val view = CropView(this, bitmap)
        crop = view
        showActionScreen(
            getString(R.string.crop_title), false, view,
            action(getString(R.string.cancel)) {
                setResult(RESULT_CANCELED)
                finish()
            },
            action(getString(R.string.crop_use)) { use() },
        )
    }

    override fun finish() {
        super.finish()
        // Pairs with QuietPages.enter in onCreate, so leave follows each finish() call, including
        // the early one after a failed decode.
        QuietPages.leave(this)
    }

    /** Saves the square as the CarPlay icon and answers RESULT_OK; on failure it stays open. */
    fun use() {
        val view = crop ?: return
        // An exception while cropping, compositing or saving counts the same as a false result.
        val saved = runCatching {
            AirPlayPersistence.saveCustomAirPlayIcon(applicationContext, SunTimes.composite(view.cropped()))
        }.getOrDefault(false)
        if (!saved) {
            Toast.makeText(this, R.string.could_not_save_image, Toast.LENGTH_SHORT).show()
            return
        }
        setResult(RESULT_OK)
        finish()
    }

    /** The image, sampled down so that its longer side stays near [MAX_SIDE]. */
    private fun decode(uri: Uri): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample while the halved long side is still at least MAX_SIDE. For 5000x3000:
        // 2500 and then 1250 pass, so the sample becomes 4 and the decoded bitmap is about
        // 1250x750. A side below 2048, or an unread size, keeps sample 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // The stream is opened again because the bounds pass has already read the first one.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()

    companion object {
        private const val MAX_SIDE = 1024
    }
}

/**
 * The brand and crop screens' layout: a title row with its [actions] above [content], which takes
 * the rest of the height.
 */
internal fun Activity.showActionScreen(title: String, bold: Boolean, content: View, vararg actions: TextView) {
    val dp = resources.displayMetrics.density
    val root = LinearLayout(this)
    root.orientation = LinearLayout.VERTICAL
    root.setBackgroundColor(UiAppearance.color(this, 0xfff1f7ff.toInt()))
    root.setPadding((20 * dp).toInt(), (14 * dp).toInt(), (20 * dp).toInt(), (14 * dp).toInt())
    val bar = LinearLayout(this)
    bar.orientation = LinearLayout.HORIZONTAL
    bar.gravity = Gravity.CENTER_VERTICAL
    // The title is 0 wide with weight 1, so it takes the spare width and pushes the actions to the
    // row's end.
    bar.addView(TextView(this).apply {
        text = title
        textSize = 22f
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setTextColor(if (UiAppearance.isDark(this@showActionScreen)) 0xffffffff.toInt() else 0xff1c2738.toInt())
    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    for (action in actions) bar.addView(action)
    root.addView(bar)
    // Height 0 with weight 1 gives the content all the height the title row leaves.
    root.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    setContentView(root)
}

/** A text action of the brand and crop screens' action rows. */
internal fun Context.action(text: String, onClick: () -> Unit) = TextView(this).apply {
    this.text = text
    textSize = 16f
    gravity = Gravity.CENTER
    val dp = resources.displayMetrics.density
    setPadding((14 * dp).toInt(), (6 * dp).toInt(), (14 * dp).toInt(), (6 * dp).toInt())
    setTextColor(0xff2f6fed.toInt())
    isClickable = true
    // The click listener calls the lambda without looking at the view.
    setOnClickListener { onClick() }
}
