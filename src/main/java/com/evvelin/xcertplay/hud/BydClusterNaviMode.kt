package com.evvelin.xcertplay.hud

/** The cluster's navigation display mode, as the car's autoservice reports it. */
enum class BydClusterNaviMode {
    OFF,
    TURN_ON_BY_NAVI,
    SMALL,
    FULL;

    companion object {
        /**
         * Reads the mode from a `service call` reply; null when the reply has no value or an
         * unknown one. The reply value is taken as the mode's position in this list (the car's
         * codes are not written down in the app; unclear).
         */
        @JvmStatic
        fun parseRead(out: String?): BydClusterNaviMode? = BydParcel.value(out)?.let { entries.getOrNull(it) }
    }
}
