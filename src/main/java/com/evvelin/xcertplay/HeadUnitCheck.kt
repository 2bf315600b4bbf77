package com.evvelin.xcertplay

import com.carup.car.R

class HeadUnitCheck {
    enum class WifiMode(val label: Int) {
        WIFI_DIRECT(R.string.chk_mode_p2p),
        HOTSPOT(R.string.chk_mode_hotspot),
        AUTOMATIC(R.string.chk_mode_auto),
        EXTERNAL(R.string.chk_mode_external)
    }

    class Text(val id: Int, vararg val args: Any) {
        /**
         * toList prints the args' contents, since a bare array prints only its identity.
         */
        override fun toString(): String = "Text($id, ${args.toList()})"
    }
}
