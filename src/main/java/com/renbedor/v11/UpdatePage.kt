/*
 * Shows two square code panels side by side: a mini-program image loaded from the app's assets for
 * update checks, and a device code built on a background thread from an SDK payload. The
 * constructor builds a header, then a scrolling row holding the two Column panels split by a 1dp
 * divider. onMeasure picks compact captions and one shared code size before normal measuring runs.
 * Attaching to a window starts device-code generation when no bitmap exists yet. Detaching bumps
 * generation so late results are dropped, and closes any enlarged dialog.
 */
package com.renbedor.v11

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.mibetor.sdk.MibeTorSdk
import com.mibetor.sdk.ScanOptions
import com.evvelin.xcertplay.QrBitmap
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

internal class UpdatePage(private val activity: Activity) : LinearLayout(activity) {
    private val update: Column
    private val device: Column
    private val row: LinearLayout
    private val headerHeight: Int
    /**
     * The enlarge dialog that is showing, or null. It is cleared by the dialog's dismiss listener.
     */
    private var zoom: Dialog? = null
    /**
     * Counter that collect and onDetachedFromWindow both raise. A worker's result is applied only
     * if the counter still matches the value it captured.
     */
    private var generation = 0

    init {
        orientation = VERTICAL
        setPadding(dp(16f), Home.contentTopInset(activity), dp(16f), dp(12f))
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(
            Home.text(activity, tr("更新与服务", "Updates & Services"), 22f, Home.TEXT, true),
            LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        // If package info cannot be found, the header keeps just the title and the error is
        // logged.
        try {
            val name = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            header.addView(Home.text(activity, tr("当前版本 ", "Version ") + name, 14f, Home.MUTED, false))
        } catch (exc: PackageManager.NameNotFoundException) {
            Log.w(TAG, "Version unavailable", exc)
        }
        // Stored because onMeasure subtracts it from the height left for the codes.
        headerHeight = dp(44f)
        addView(header, LayoutParams(-1, headerHeight))

        val scroll = ScrollView(activity).apply {
            isFillViewport = true
            setBackgroundDrawable(Home.bg(activity, Color.WHITE, 17))
        }
        // Zero height with weight 1 makes the scroll area fill whatever height the header leaves.
        addView(scroll, LayoutParams(-1, 0, 1f))
        val content = FrameLayout(activity).apply {
            setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
        }
        scroll.addView(content)
        row = LinearLayout(activity).apply {
            gravity = Gravity.TOP
            isBaselineAligned = false
        }
        content.addView(row, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        // Column's init appends its own frame to row. Construction order therefore fixes the
        // layout: update on the left, then the divider, then device on the right.
        update = Column(
            tr("检测更新", "Check for updates"),
            tr("用微信「扫一扫」扫描上方小程序码，\n查看 CarUp 最新版本和更新说明。", "Scan with WeChat to see the latest CarUp version and release notes."),
            tr("微信「扫一扫」", "WeChat"),
        )
        row.addView(View(activity).apply { setBackgroundColor(Home.BORDER) }, LayoutParams(dp(1f), -1))
        device = Column(
            tr("识别我的车机", "Identify my head unit"),
            tr("打开「玩机工具站」小程序，\n在「我的车」点「扫一扫」。\n获取更多专属应用和服务。", "Open 玩机工具站 in WeChat. In My Car, tap Scan to get more apps and services for your head unit."),
            tr("「玩机工具站」", "玩机工具站"),
            tr("「我的车」", "My Car"),
            tr("「扫一扫」", "Scan"),
        )

        // A null decode becomes an IOException, so a corrupt image and a missing asset end up in
        // the same fallback message.
        try {
            activity.assets.open(UPDATE_ASSET).use {
                val bitmap = BitmapFactory.decodeStream(it)
                    ?: throw IOException("Invalid update code")
                update.show(bitmap, false)
            }
        } catch (exc: IOException) {
            Log.w(TAG, "Update code unavailable", exc)
            update.message(tr("暂时无法显示小程序码", "Update code unavailable"), null)
        }
    }

    private fun dp(value: Float) = Home.d(activity, value)
    private fun tr(zh: String, en: String) = Home.lang(activity, zh, en)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Half the inner width, after the content padding and the 1dp divider, minus each column
        // frame's horizontal padding. Example with 1px per dp, width 1000 and 16 padding on each
        // side: (1000-32-16-1)/2-16 = 475-16 = 459 (integer division).
        val columnWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight - dp(16f) - dp(1f)) / 2 - dp(16f)
        val width = max(0, columnWidth)
        // && binds tighter than ||. So compact applies at heights up to 310dp, or at heights up to
        // 340dp when a column is narrower than 210dp.
        val compact = MeasureSpec.getSize(heightMeasureSpec) <= dp(valueWhenHalf) ||
            width < dp(whenNarrow) && MeasureSpec.getSize(heightMeasureSpec) <= dp(maxHeight)
        // Compact must be set before measureCaption, because it changes text sizes and the hint
        // text.
        update.setCompact(compact)
        device.setCompact(compact)
        val captionHeight = max(update.measureCaption(width), device.measureCaption(width))
        val contentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom - headerHeight - dp(16f)
        // Space left under the taller caption, raised to at least 96dp, capped at 250dp, and never
        // wider than a column. Example: width 459, contentHeight 400, caption 120 gives 280, then
        // 250. If the space left were 50, the result would be 96.
        val code = min(width, min(dp(qrCap), max(dp(qrMin), contentHeight - captionHeight)))
        update.sizeCode(code)
        device.sizeCode(code)
        // sizeCode only edited the squares' layout params, so this pass picks up the new sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT < 19) {
            device.message(tr("识别车机需要 Android 4.4 或以上版本", "Requires Android 4.4 or later"), null)
        } else if (device.bitmap == null) {
            collect()
        }
    }

    override fun onDetachedFromWindow() {
        // Invalidates any worker still running, so its result is ignored.
        generation++
        zoom?.dismiss()
        super.onDetachedFromWindow()
    }

    private fun collect() {
        // Each call, including a retry tap, takes a new generation number. Only this attempt's
        // result can update the panel.
        val attempt = ++generation
        val appContext = activity.applicationContext
        device.message(tr("正在生成车机信息码…", "Generating device code…"), null)
        Thread(
            {
                // SDK failures of either kind, including a class or native library that cannot be
                // linked, turn into null and the retry message.
                val qr = try {
                    DeviceScan.create(appContext)
                } catch (exc: RuntimeException) {
                    Log.w(TAG, "Device code unavailable", exc)
                    null
                } catch (exc: LinkageError) {
                    Log.w(TAG, "Device code unavailable", exc)
                    null
                }
                activity.runOnUiThread {
                    // Drops results that finish after detach or after a newer attempt began.
                    if (attempt != generation) return@runOnUiThread
                    if (qr != null) device.show(qr, true) else {
                        device.message(tr("生成失败，点击重试", "Couldn’t generate code. Tap to retry."), View.OnClickListener { collect() })
                    }
                }
            },
            "CarUp-DeviceCode",
        ).start()
    }

    private fun enlarge(title: String, bitmap: Bitmap, modules: Boolean) {
        // Allows one enlarged dialog at a time.
        if (zoom?.isShowing == true) return
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val panel = Home.col(activity).apply {
            setPadding(dp(12f), dp(4f), dp(12f), dp(12f))
            setBackgroundDrawable(Home.bg(activity, Color.WHITE, 12))
        }
        panel.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Home.text(activity, title, 18f, Home.TEXT, true), LayoutParams(0, -2, 1f))
            addView(Home.text(activity, tr("关闭", "Close"), 16f, Home.BLUE, true).apply {
                gravity = Gravity.CENTER
                isFocusable = true
                setOnClickListener { dialog.dismiss() }
            }, LayoutParams(dp(58f), dp(44f)))
        })
        // Bounded by the root view's width less 64dp and this page's height less 96dp, then
        // clamped to 96 to 440dp. Example at 1px per dp: root width 800, height 500 gives min(736,
        // 404) = 404.
        val screen = min(rootView.width - dp(64f), height - dp(96f))
        val size = max(dp(previewMin), min(dp(capPreview), screen))
        panel.addView(CodeView(activity, bitmap, modules).apply { contentDescription = title }, LayoutParams(size, size))
        dialog.setContentView(panel)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Clearing zoom lets a later tap open the dialog again.
        dialog.setOnDismissListener { zoom = null }
        zoom = dialog
        dialog.show()
    }

    /**
     * One panel: a square that holds either a code or a status message, over a caption with a bold
     * title and a hint.
     */
    private inner class Column(private val title: String, text: String, vararg names: String) {
        private val square: FrameLayout
        private val caption: LinearLayout
        private val heading: TextView
        private val hint: TextView
        /**
         * fullText keeps the line breaks. flowingText has them removed before spans are placed, so
         * its offsets fit the joined string used in compact mode.
         */
        private val fullText = emphasize(text, names)
        private val flowingText = emphasize(text.replace(LINE_BREAK, ""), names)
        private var compact = false
        var bitmap: Bitmap? = null

        init {
            val frame = Home.col(activity).apply {
                setPadding(dp(8f), 0, dp(8f), 0)
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            row.addView(frame, LayoutParams(0, -2, 1f))
            square = FrameLayout(activity)
            // Starts at 0x0. Its real size comes from sizeCode during onMeasure.
            frame.addView(square, LayoutParams(0, 0))
            caption = Home.col(activity).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dp(captionGap), 0, 0)
            }
            frame.addView(caption, LayoutParams(-1, -2))
            heading = Home.text(activity, title, 18f, Home.TEXT, true).apply { gravity = Gravity.CENTER }
            caption.addView(heading)
            hint = Home.text(activity, text, 14f, Home.MUTED, false).apply {
                this.text = fullText
                gravity = Gravity.CENTER
                setLineSpacing(dp(2f).toFloat(), 1f)
            }
            caption.addView(hint, LayoutParams(-1, -2).apply { topMargin = dp(5f) })
        }

        /**
         * Bolds only the first match of each name and skips names not found. Example: in "Scan
         * with WeChat…", "WeChat" is bolded over indices 10 to 16.
         */
        private fun emphasize(text: String, names: Array<out String>): CharSequence {
            val value = SpannableString(text)
            for (name in names) {
                val start = text.indexOf(name)
                if (start >= 0) value.setSpan(StyleSpan(Typeface.BOLD), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return value
        }

        fun setCompact(value: Boolean) {
            // Returns early when nothing changed, so repeated measure passes do not reset the
            // text.
            if (compact == value) return
            compact = value
            heading.textSize = if (compact) 16f else 18f
            hint.textSize = if (compact) 12f else 14f
            hint.text = if (compact) flowingText else fullText
            caption.setPadding(0, dp(if (compact) 5f else captionGap), 0, 0)
        }

        /**
         * Stores the bitmap that onAttachedToWindow checks, and replaces any message with a
         * tappable code that opens enlarge.
         */
        fun show(image: Bitmap, modules: Boolean) {
            bitmap = image
            square.removeAllViews()
            square.addView(CodeView(activity, image, modules), FrameLayout.LayoutParams(-1, -1))
            square.contentDescription = title + tr("，点击放大", ", tap to enlarge")
            square.setOnClickListener { enlarge(title, image, modules) }
            square.isFocusable = true
        }

        /**
         * Without an action the text is muted and the square is neither clickable nor focusable.
         * With one it is blue and tapping runs the action. Any stored bitmap is left as it is.
         */
        fun message(text: String, action: View.OnClickListener?) {
            square.removeAllViews()
            square.addView(
                Home.text(activity, text, 15f, if (action == null) Home.MUTED else Home.BLUE, false).apply {
                    gravity = Gravity.CENTER
                },
                FrameLayout.LayoutParams(-1, -1),
            )
            square.contentDescription = text
            square.setOnClickListener(action)
            square.isClickable = action != null
            square.isFocusable = action != null
        }

        fun measureCaption(width: Int): Int {
            // Exact column width with unbounded height gives the caption's natural wrapped height.
            caption.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            return caption.measuredHeight
        }

        /**
         * Only edits the params. The caller must measure afterwards, as onMeasure does.
         */
        fun sizeCode(size: Int) {
            square.layoutParams.width = size
            square.layoutParams.height = size
        }
    }

    private class CodeView(
        context: Context,
        private val image: Bitmap,
        private val modules: Boolean,
    ) : View(context) {
        /**
         * Filtering is off for module codes so scaled squares keep hard edges, and on for the
         * photo-style update image.
         */
        private val paint = Paint().apply { isFilterBitmap = !modules }
        private val target = Rect()

        init {
            setBackgroundColor(Color.WHITE)
            // Keeps the code's white background from being darkened by force dark on API 29 and
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
        }

        override fun onDraw(canvas: Canvas) {
            var size = min(width, height)
            // For module codes, snaps the size to a whole multiple of the bitmap width so every
            // module gets the same pixel count. Example: view 300, image 41 gives 7×41 = 287,
            // drawn 6px in from the left.
            if (modules && size >= image.width) size = size / image.width * image.width
            val left = (width - size) / 2
            val top = (height - size) / 2
            target.set(left, top, left + size, top + size)
            canvas.drawBitmap(image, null, target, paint)
        }
    }

    private object DeviceScan {
        /**
         * Collects a payload scoped to this app's package and encodes it. A failed result is
         * thrown as IllegalStateException, which collect catches as a RuntimeException.
         */
        fun create(context: Context): Bitmap {
            val payload = MibeTorSdk.collect(
                context,
                ScanOptions(listOf(context.packageName)),
            )
            val result = MibeTorSdk.encode(payload, 2)
            if (!result.success) throw IllegalStateException(result.errorCode)
            return QrBitmap.renderText(0, result.payload)
        }
    }

    private companion object {
        const val TAG = "CarUpUpdate"
        const val LINE_BREAK = "\n"
        const val UPDATE_ASSET = "v11/update/mini-program.jpg"
        /**
         * The sizes below are in dp and are converted through dp() wherever they are used.
         */
        const val capPreview = 440f
        const val qrCap = 250f
        const val qrMin = 96f
        const val previewMin = 96f
        const val captionGap = 9f
        const val whenNarrow = 210f
        const val valueWhenHalf = 310f
        const val maxHeight = 340f
    }
}
