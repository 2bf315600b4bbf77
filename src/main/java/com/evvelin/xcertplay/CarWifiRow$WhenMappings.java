/*
 * Lookup table that turns a WirelessHotspotMode ordinal into a switch case number, 1 to 4 for the
 * four listed modes; any other mode keeps 0.
 */
package com.evvelin.xcertplay;

import com.evvelin.xcertplay.orchestration.WirelessHotspotMode;

/**
 * Case numbers of {@link WirelessHotspotMode} values in the car Wi-Fi row's switch.
 */
public abstract class CarWifiRow$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Each store is wrapped so that a constant missing at run time leaves its slot at 0
        // instead of failing class initialisation.
        int[] mapping = new int[WirelessHotspotMode.values().length];
        try {
            mapping[WirelessHotspotMode.MANUAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[WirelessHotspotMode.WIFI_P2P.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[WirelessHotspotMode.LOCAL_ONLY_HOTSPOT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[WirelessHotspotMode.EXTERNAL_WIFI.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
