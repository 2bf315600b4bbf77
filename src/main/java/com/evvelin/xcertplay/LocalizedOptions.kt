package com.evvelin.xcertplay

import android.content.Context
import com.carup.car.R
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.airplay.CarPlaySize
import com.evvelin.xcertplay.hud.BydClusterNaviMode
import com.evvelin.xcertplay.transport.EvChargingConnectors

/**
 * The name a settings option shows in its row and picker, in the app's language: the CarPlay
 * size, the cluster theme and contrast, the cluster's navigation mode, the charging connectors and
 * what the cluster screen shows. Any other value shows as it is.
 */
fun optionLabel(context: Context, option: Any?): String = when (option) {
    is CarPlaySize -> context.getString(when (option) {
        CarPlaySize.LARGE -> R.string.carplay_size_large
        CarPlaySize.MEDIUM -> R.string.carplay_size_medium
        CarPlaySize.SMALL -> R.string.carplay_size_small
    })
    is DiLink51ClusterLayout.Theme -> context.getString(when (option) {
        DiLink51ClusterLayout.Theme.SCENARIO -> R.string.cluster_theme_scenario
        DiLink51ClusterLayout.Theme.MAP -> R.string.cluster_theme_map
        DiLink51ClusterLayout.Theme.SIMPLE -> R.string.cluster_theme_simple
    })
    is DiLink51ClusterLayout.Contrast -> context.getString(when (option) {
        DiLink51ClusterLayout.Contrast.DEFAULT -> R.string.cluster_contrast_default
        DiLink51ClusterLayout.Contrast.LIGHT -> R.string.cluster_contrast_light
        DiLink51ClusterLayout.Contrast.DARK -> R.string.cluster_contrast_dark
    })
    is BydClusterNaviMode -> context.getString(when (option) {
        BydClusterNaviMode.OFF -> R.string.navi_mode_off
        BydClusterNaviMode.TURN_ON_BY_NAVI -> R.string.navi_mode_turn_on_by_navi
        BydClusterNaviMode.SMALL -> R.string.navi_mode_small
        BydClusterNaviMode.FULL -> R.string.navi_mode_full
    })
    is EvChargingConnectors -> context.getString(when (option) {
        EvChargingConnectors.CCS2_TYPE2 -> R.string.charging_ccs2_type2
        EvChargingConnectors.GB_T -> R.string.charging_gb_t
        EvChargingConnectors.CCS1_J1772 -> R.string.charging_ccs1_j1772
    })
    // Not a `when`: LocalizedOptionsKt$WhenMappings holds the tables of the whens above, in their order.
    is CarPlayClusterDisplay.Content -> context.getString(
        if (option == CarPlayClusterDisplay.Content.MAP) R.string.cluster_content_map else R.string.cluster_content_instruments,
    )
    else -> option.toString()
}
