package com.evvelin.xcertplay;

import com.carup.car.R;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Actions a setup problem can offer, each holding the string resource id of its label.
 */
public enum SetupProblemText$Action {
    TRY_AGAIN(R.string.setup_try_again),
    ALLOW(R.string.setup_allow),
    OPEN_HOTSPOT_SETTINGS(R.string.open_car_hotspot_settings),
    USE_WIRELESS(R.string.row_use_wireless),
    USE_WIRED(R.string.row_use_wired);

    private static final EnumEntries entries = new EnumEntriesList(values());

    private final int label;

    SetupProblemText$Action(int label) {
        this.label = label;
    }

    public final int getLabel() {
        return this.label;
    }
}
