package com.evvelin.xcertplay.orchestration;

/**
 * Maps each hotspot mode's ordinal to a 1-based case number. Modes not listed stay 0.
 */
public abstract class WirelessAdvertConsistency$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Each caught NoSuchFieldError leaves that slot at 0, so the table still builds if a
        // constant is missing at run time.
        int[] mapping = new int[WirelessHotspotMode.values().length];
        try {
            mapping[WirelessHotspotMode.WIFI_P2P.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[WirelessHotspotMode.LOCAL_ONLY_HOTSPOT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
