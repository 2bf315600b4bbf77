/*
 * Builds six static lookup tables, one per enum, that turn an enum constant's ordinal into a small
 * 1-based case number for switch statements elsewhere in this package. Each table is sized to its
 * enum's values() length and filled once in the static initializer, and any ordinal not listed
 * keeps 0. Every assignment sits in its own try that swallows NoSuchFieldError, so a constant
 * absent from the enum at run time leaves only its own slot at 0 while the other entries still
 * load.
 */
package com.evvelin.xcertplay;

import com.evvelin.xcertplay.airplay.CarPlaySize;
import com.evvelin.xcertplay.hud.BydClusterNaviMode;
import com.evvelin.xcertplay.orchestration.ManualHotspotValidation;
import com.evvelin.xcertplay.transport.EvChargingConnectors;

public abstract class LocalizedOptionsKt$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;
    public static final int[] $EnumSwitchMapping$5;

    static {
        // CarPlaySize maps LARGE to 1, MEDIUM to 2 and SMALL to 3. A switch reading
        // carPlaySizes[size.ordinal()] branches on these numbers rather than on the ordinals, so
        // reordering the enum does not change which branch is taken.
        int[] carPlaySizes = new int[CarPlaySize.values().length];
        try {
            carPlaySizes[CarPlaySize.LARGE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            carPlaySizes[CarPlaySize.MEDIUM.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            carPlaySizes[CarPlaySize.SMALL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$0 = carPlaySizes;
        // The Theme table maps SCENARIO, MAP and SIMPLE to 1, 2 and 3 in that order.
        int[] themes = new int[DiLink51ClusterLayout.Theme.values().length];
        try {
            themes[DiLink51ClusterLayout.Theme.SCENARIO.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            themes[DiLink51ClusterLayout.Theme.MAP.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            themes[DiLink51ClusterLayout.Theme.SIMPLE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$1 = themes;
        // The Contrast table maps DEFAULT, LIGHT and DARK to 1, 2 and 3.
        int[] contrasts = new int[DiLink51ClusterLayout.Contrast.values().length];
        try {
            contrasts[DiLink51ClusterLayout.Contrast.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            contrasts[DiLink51ClusterLayout.Contrast.LIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            contrasts[DiLink51ClusterLayout.Contrast.DARK.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$2 = contrasts;
        // The navigation-mode table has four cases, OFF through FULL numbered 1 to 4, and any
        // other BydClusterNaviMode constant maps to 0.
        int[] naviModes = new int[BydClusterNaviMode.values().length];
        try {
            naviModes[BydClusterNaviMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            naviModes[BydClusterNaviMode.TURN_ON_BY_NAVI.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            naviModes[BydClusterNaviMode.SMALL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            naviModes[BydClusterNaviMode.FULL.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$3 = naviModes;
        // The connector table maps CCS2_TYPE2, GB_T and CCS1_J1772 to 1, 2 and 3.
        int[] connectors = new int[EvChargingConnectors.values().length];
        try {
            connectors[EvChargingConnectors.CCS2_TYPE2.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            connectors[EvChargingConnectors.GB_T.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            connectors[EvChargingConnectors.CCS1_J1772.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$4 = connectors;
        // Hotspot validation errors map to 1 to 4 in the order EMPTY_NAME, LONG_NAME,
        // INVALID_CHARACTER, PASSWORD_LENGTH.
        int[] hotspotErrors = new int[ManualHotspotValidation.Error.values().length];
        try {
            hotspotErrors[ManualHotspotValidation.Error.EMPTY_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            hotspotErrors[ManualHotspotValidation.Error.LONG_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            hotspotErrors[ManualHotspotValidation.Error.INVALID_CHARACTER.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            hotspotErrors[ManualHotspotValidation.Error.PASSWORD_LENGTH.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$5 = hotspotErrors;
    }
}
