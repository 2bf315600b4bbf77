package com.evvelin.xcertplay

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.carup.car.R
import com.renbedor.v11.QuietPages
import com.renbedor.v11.UiAppearance
import java.util.Locale

/**
 * Chooses the CarPlay icon and the car's name: a brand from the list ([CarBrandPickerItemClickListener]
 * saves its logo and name and answers RESULT_OK), or an image of one's own, cropped in
 * [ImageCropActivity], which saves it.
 */
class CarBrandPickerActivity : Activity() {

    /** The list rows: a [CarBrand] each. */
    class Adapter(private val context: Activity, @JvmField val lines: List<Any>, private val chineseUi: Boolean) : BaseAdapter() {
        override fun getCount(): Int = lines.size
        override fun getItem(position: Int): Any = lines[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val line = lines[position]
            val view = (convertView as? TextView) ?: TextView(context).apply {
                textSize = 18f
                gravity = Gravity.CENTER_VERTICAL
                val dp = context.resources.displayMetrics.density
                minHeight = (56 * dp).toInt()
                setPadding((16 * dp).toInt(), 0, (16 * dp).toInt(), 0)
                setTextColor(if (UiAppearance.isDark(context)) 0xffffffff.toInt() else 0xff1c2738.toInt())
            }
            view.text = if (line is CarBrand) line.displayName(chineseUi) else line.toString()
            return view
        }
    }

    @JvmField var chineseUi = false
    lateinit var adapter: Adapter

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(if (UiAppearance.isDark(this)) R.style.Theme_Xcertplay else R.style.Theme_Xcertplay_Light)
        super.onCreate(savedInstanceState)
        QuietPages.enter(this)
        chineseUi = resources.configuration.locale?.language == Locale.CHINESE.language
        adapter = Adapter(this, CarBrand.values().toList(), chineseUi)

        val list = ListView(this)
        list.adapter = adapter
        list.onItemClickListener = CarBrandPickerItemClickListener(this)
        showActionScreen(
            getString(R.string.car_brand_title), true, list,
            action(getString(R.string.car_brand_own_image)) { pickImage() },
            action(getString(R.string.back)) { finish() },
        )
    }

    override fun finish() {
        super.finish()
        QuietPages.leave(this)
    }

    /** The brand's logo as a bitmap, or null when it can't be drawn. */
    fun decodeLogo(brand: CarBrand): Bitmap? = runCatching {
        val drawable = getDrawable(brand.logo) ?: return null
        val w = drawable.intrinsicWidth.takeIf { it > 0 } ?: LOGO_SIZE
        val h = drawable.intrinsicHeight.takeIf { it > 0 } ?: LOGO_SIZE
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(Canvas(bitmap))
        bitmap
    }.getOrNull()

    /** Any image the system can pick; it is cropped next. */
    fun pickImage() {
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(pick, PICK_IMAGE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.crop_no_picker, Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            PICK_IMAGE -> {
                val uri = data?.data ?: return
                startActivityForResult(
                    Intent(this, ImageCropActivity::class.java).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    CROP_IMAGE,
                )
            }
            // The crop screen saved the icon; the settings page redraws on RESULT_OK.
            CROP_IMAGE -> {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    companion object {
        private const val PICK_IMAGE = 1
        private const val CROP_IMAGE = 2
        private const val LOGO_SIZE = 256
    }
}
