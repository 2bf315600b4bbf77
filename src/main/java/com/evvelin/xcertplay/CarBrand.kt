package com.evvelin.xcertplay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.carup.car.R

/** A car brand the picker offers: its names and its logo, which becomes the CarPlay icon. */
enum class CarBrand(private val chinese: String, private val english: String, val logo: Int) {
    BYD("比亚迪", "BYD", R.drawable.car_brand_logo),
    GEELY("吉利", "Geely", R.drawable.car_brand_logo),
    CHANGAN("长安", "Changan", R.drawable.car_brand_logo),
    CHERY("奇瑞", "Chery", R.drawable.car_brand_logo),
    GREAT_WALL("长城", "Great Wall", R.drawable.car_brand_logo),
    HAVAL("哈弗", "Haval", R.drawable.car_brand_logo),
    TOYOTA("丰田", "Toyota", R.drawable.car_brand_logo),
    HONDA("本田", "Honda", R.drawable.car_brand_logo),
    NISSAN("日产", "Nissan", R.drawable.car_brand_logo),
    VOLKSWAGEN("大众", "Volkswagen", R.drawable.car_brand_logo),
    BUICK("别克", "Buick", R.drawable.car_brand_logo),
    HYUNDAI("现代", "Hyundai", R.drawable.car_brand_logo),
    KIA("起亚", "Kia", R.drawable.car_brand_logo),
    FORD("福特", "Ford", R.drawable.car_brand_logo),
    MAZDA("马自达", "Mazda", R.drawable.car_brand_logo);

    /** The name in the app's language: Chinese when the UI is Chinese. */
    fun displayName(chineseUi: Boolean): String = if (chineseUi) chinese else english
}

/** Side of the square CarPlay icon. */
private const val ICON_SIZE = 180

/**
 * The CarPlay icon made from [source]: the image scaled into a white rounded square with a
 * margin, keeping its aspect ratio.
 */
fun SunTimes.composite(source: Bitmap): Bitmap {
    val icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(icon)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    paint.color = Color.WHITE
    canvas.drawRoundRect(RectF(0f, 0f, ICON_SIZE.toFloat(), ICON_SIZE.toFloat()), ICON_SIZE * 0.2f, ICON_SIZE * 0.2f, paint)
    val inner = ICON_SIZE * 0.8f
    val scale = minOf(inner / source.width, inner / source.height)
    val w = source.width * scale
    val h = source.height * scale
    val left = (ICON_SIZE - w) / 2f
    val top = (ICON_SIZE - h) / 2f
    canvas.drawBitmap(source, Rect(0, 0, source.width, source.height), RectF(left, top, left + w, top + h), paint)
    return icon
}
