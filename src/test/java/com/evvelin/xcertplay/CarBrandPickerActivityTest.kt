/*
 * Drives the brand picker and the image cropper under Robolectric, reaching views by walking the
 * window's view tree rather than by id. One test picks the first list row and checks the toast,
 * the OK result and a 180-pixel-wide saved icon. Another follows "Use my own image" through the
 * content-picker result into ImageCropActivity and back to the picker. The last drags a CropView
 * directly. The crop path needs its calls in order: the picker's result is fed back before the
 * crop intent exists, and the crop's result is fed back before the picker is expected to finish.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarBrandPickerActivityTest {
    /**
     * Searches depth-first, parent before children, so the root itself is returned when it matches
     * and otherwise the first match in child order; it returns null when nothing in the tree
     * matches.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? {
        if (type.isInstance(v)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type)?.let { return it }
        return null
    }

    /**
     * Clicks the first clickable TextView whose whole text equals the given string and returns
     * what performClick returns; it returns false when no such view exists, so callers assert it
     * to catch a missing button.
     */
    private fun tap(v: View, text: String): Boolean {
        if (v is TextView && v.isClickable && v.text.toString() == text) return v.performClick()
        if (v is ViewGroup) for (i in 0 until v.childCount) if (tap(v.getChildAt(i), text)) return true
        return false
    }

    @Test
    fun pickABrand() {
        val a = Robolectric.buildActivity(CarBrandPickerActivity::class.java).setup().get()
        val list = find(a.window.decorView, ListView::class.java)!!
        shadowOf(list).performItemClick(0)
        assertEquals("BYD selected", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        val icon = BitmapFactory.decodeFile(File(a.filesDir, "airplay-icon.png").path)
        assertEquals(180, icon.width)
    }

    @Test
    fun pickAnImageAndCropIt() {
        val a = Robolectric.buildActivity(CarBrandPickerActivity::class.java).setup().get()
        assertTrue(tap(a.window.decorView, "Use my own image"))
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = File(a.cacheDir, "photo.png")
        // A 400 by 300 picture; the assertion below expects a crop frame 300 wide, equal to the
        // picture's height.
        image.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val crop = shadowOf(a).nextStartedActivityForResult
        val c = Robolectric.buildActivity(ImageCropActivity::class.java, crop.intent).setup().get()
        assertEquals(300, c.crop!!.frame.width())
        // A move of 500 to the right ends with left at 100, which is 400 − 300: the frame is held
        // inside the picture rather than following the full move.
        c.crop!!.moveBy(500, 0)
        assertEquals(100, c.crop!!.frame.left)
        assertTrue(tap(c.window.decorView, "Use"))
        assertEquals(Activity.RESULT_OK, shadowOf(c).resultCode)
        assertTrue(File(c.filesDir, "airplay-icon.png").exists())
        // Only after the crop's result is fed back here does the test expect the picker to finish
        // with RESULT_OK.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    /** A slow drag over a small picture shown enlarged still moves the frame. */
    @Test
    fun aSlowDragOverAnEnlargedPictureMovesTheFrame() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val crop = ImageCropActivity.CropView(a, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        // A 40 by 30 bitmap laid out at 400 by 300 is shown at ten times its size, so each
        // one-pixel move below is a tenth of a picture pixel; the assertion requires these small
        // steps to add up rather than be lost.
        crop.layout(0, 0, 400, 300)
        crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        for (x in 101..112) crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x.toFloat(), 100f, 0))
        assertEquals(6, crop.frame.left)
    }
}
