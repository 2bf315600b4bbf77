/*
 * Handles clicks for several unrelated views, choosing the behaviour by classId and casting first
 * and second to the types each case expects. Case 0 builds a dialog showing a QR image of the text
 * in second, sized from display metrics. It records that dialog in QrBitmap.bigQr as a weak
 * reference, which its dismiss listener clears. Cases 1 to 3 run callbacks or forward a button
 * action. Any other classId toggles a WheelAction in the activity's selection and re-renders.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.carup.car.R
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.qr.QrMatrix
import com.evvelin.xcertplay.qr.encode

import java.lang.ref.WeakReference

class WifiModeClickListener(
  val first: Any?,
  private val classId: Int,
  val second: Any?
) : View.OnClickListener {

  override fun onClick(v: View?) {
    when (classId) {
        0 -> {
        val act = first as Activity
        val url = second as String
        val dm = act.resources.displayMetrics

        val label = QrMatrix.Ec.M
        // Falls back to a 33-module code when the text can't be encoded.
        val matrixSize = runCatching { encode(url, label).size }.getOrDefault(33)
        // The QR side in modules plus 8, e.g. a 25-module code gives 33.
        val modules = matrixSize + 8

        val byDensity = (200 * dm.density).toInt()

        // 3 dp per module: 33 modules at density 2 gives 198 px.
        val quietZoneDP = modules * 3 * dm.density
        val byModuleCount = quietZoneDP.toInt()

        val cap = (minOf(dm.widthPixels, dm.heightPixels) * 0.75f).toInt()

        val byDPI = (360 * dm.density).toInt()
        val dpiSize = minOf(cap, byDPI)

        // Largest of the three candidates, e.g. density 2 on 1280x720: byDensity 400,
        // byModuleCount 198, dpiSize min(540, 720) = 540, so 540 px; the 75% cap only limits the
        // 360 dp term.
        val sideLengthPx = maxOf(byDensity, byModuleCount, dpiSize)
        val size = sideLengthPx

        val img = ImageView(act).apply {
          // Renders at least 64 px; if rendering throws, the image view is left without a bitmap.
          setImageBitmap(runCatching { QrBitmap.renderText(maxOf(size, 64), url) }.getOrNull())
          scaleType = ImageView.ScaleType.FIT_CENTER
          contentDescription = context.getString(R.string.wifi_card_title)
        }

        val container = LinearLayout(act).apply {
          gravity = Gravity.CENTER
          // 12 dp gap above the QR.
          val liftDp = 12 * dm.density
          val padTopPx = liftDp.toInt()
          setPadding(0, padTopPx, 0, 0)
          addView(
            img,
            LinearLayout.LayoutParams(size, size),
          )
        }

        val dialog = Appearance.dialog(act)
          .setView(container)
          .setPositiveButton(act.getString(R.string.got_it), null).create()

        // Compares by identity so a newer dialog already stored in bigQr is not cleared by an
        // older one closing.
        dialog.setOnDismissListener { d ->
          if (QrBitmap.bigQr?.get() === d) QrBitmap.bigQr = null
        }

        QrBitmap.bigQr = WeakReference(dialog)
        dialog.show()
      }

        // The callback runs before showControls.
        1 -> run {
        @Suppress("UNCHECKED_CAST")
        (first as () -> Unit).invoke()
        (second as CarPlayVideoActivity).showControls()
      }

        2 -> {
        val host = first as ConnectionStatusRow
        val button = second as ConnectionUi.Button
        host.onAction(button.action)
      }

        3 -> {
        val button = first as FitText
        @Suppress("UNCHECKED_CAST")
        val method = second as () -> Unit
        val enabled = button.isEnabled
        // A disabled button swallows the click.
        if (enabled) {
          method.invoke()
        }
      }

        else -> {
        val activity = first as WheelKeysActivity
        val wheelAction = second as WheelAction

        // remove returns true when the action was present, so a click toggles it: selected becomes
        // unselected and the reverse.
        val selectedAlready = activity.selected.remove(wheelAction)
        if (!selectedAlready) {
          activity.selected.add(wheelAction)
        }

        activity.render()
      }
    }
  }


}
