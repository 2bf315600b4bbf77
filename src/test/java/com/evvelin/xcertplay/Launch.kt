package com.evvelin.xcertplay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start, run only by the README's start command (not by the test run): Robolectric hosts the
 * app as Android does, the application class first, then the manifest's launcher activity through
 * its lifecycle. It taps the views named in `-Dtap` (comma-separated texts or content
 * descriptions, in order), prints the texts on the screen and writes a PNG of the window to
 * `-Dshot` (default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        main.setClassName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        val activity = Robolectric.buildActivity(type, main).setup().get()
        idle()
        for (name in (System.getProperty("tap") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val view = roots().reversed().firstNotNullOfOrNull { find(it, name) }
            if (view == null) {
                println("tap: nothing shows \"$name\"")
                continue
            }
            println("tap: $name")
            press(view)
            idle()
        }
        val top = roots()
        println("screen: ${activity.javaClass.simpleName}, ${top.size} window(s)")
        top.forEach { texts(it) }
        shoot(top, File(System.getProperty("shot") ?: "target/screen.png"))
    }

    private fun idle() {
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(WindowManagerGlobal.getInstance()) as List<View>).filter { it.isShown }
    }

    private fun find(view: View, name: String): View? {
        if (!view.isShown) return null
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) find(view.getChildAt(i), name)?.let { return it }
        }
        val text = (view as? TextView)?.text?.toString()
        if (text?.trim() == name || view.contentDescription?.toString() == name) return view
        return null
    }

    /** A finger on [view]: a row of a list picks that item; anything else clicks its clickable holder. */
    private fun press(view: View) {
        var target: View? = view
        while (target != null) {
            val parent = target.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(target)
                parent.performItemClick(target, position, parent.getItemIdAtPosition(position))
                return
            }
            if (target.isClickable) break
            target = parent as? View
        }
        (target ?: view).performClick()
    }

    private fun texts(view: View) {
        if (!view.isShown) return
        if (view is TextView && !view.text.isNullOrBlank()) println("  " + view.text.toString().replace('\n', ' '))
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }

    private fun shoot(windows: List<View>, file: File) {
        val base = windows.firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for ((i, w) in windows.withIndex()) {
            canvas.save()
            if (i > 0) canvas.translate((base.width - w.width) / 2f, (base.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot: ${file.absolutePath}")
    }
}
