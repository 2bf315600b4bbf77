/*
 * Handles a tap in the car brand list by decoding that brand's logo, composing it through
 * SunTimes.composite and saving it as the custom AirPlay icon, then saving the brand's display
 * name as the OEM label and closing the picker with RESULT_OK.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import com.carup.car.R

/** Saves the tapped brand's logo as the custom AirPlay icon and its name as the OEM label. */
class CarBrandPickerItemClickListener(private val activity: CarBrandPickerActivity) :
    AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Rows that are not a CarBrand, such as other kinds of list lines, are ignored without
        // feedback.
        val brand = activity.adapter.lines[position] as? CarBrand ?: return
        val source = activity.decodeLogo(brand)
        if (source == null) {
            Toast.makeText(activity, activity.getString(R.string.could_not_decode_image), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The icon is saved before the label, so if the label save throws, the new icon stays
            // stored while the error toast shows and the picker stays open.
            AirPlayPersistence.saveCustomAirPlayIcon(activity.applicationContext, SunTimes.composite(source))
            AirPlayPersistence.saveOemLabel(activity.applicationContext, brand.displayName(activity.chineseUi))
            Toast.makeText(activity, activity.getString(R.string.car_brand_selected, brand.displayName(activity.chineseUi)), Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } catch (exception: Exception) {
            Toast.makeText(activity, activity.getString(R.string.could_not_save_image), Toast.LENGTH_SHORT).show()
        }
    }
}
