package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * The recovery steps in the order they are tried. In-place steps act on the open link and keep
 * the run going; the others start the wireless startup over.
 */
public enum WirelessNoTcpRecovery$Step {
    /**
     * poll walks values() by index, so reordering constants reorders the ladder. Adding one raises
     * MAX_STARTUP_RETRIES.
     */
    IAP2_RESEND("iap2-5703+4301", "Bonjour goodbye + fresh registration, 0x5703/0x4301 re-sent on the open Bluetooth iAP2 link", true),
    BLUETOOTH_CYCLE("bt-keep-handoff", "0x5703 + forced 0x4301 re-sent on the kept Bluetooth link (no link cycle, #289)", true),
    FAMILY_TOGGLE("family-toggle", "full wireless startup leading with the other address family (IPv4 <-> IPv6 link-local)", false),
    WIFI_BOUNCE("wifi-bounce", "full wireless startup with the car's Wi-Fi bounced (same name and password)", false);

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
    private final String tag;
    private final String label;
    private final boolean inPlace;

    WirelessNoTcpRecovery$Step(String tag, String label, boolean inPlace) {
        this.tag = tag;
        this.label = label;
        this.inPlace = inPlace;
    }

    public final String getTag() { return tag; }
    public final String getLabel() { return label; }
    /**
     * True for the first two steps, so poll keeps the run open after them and restarts the stall
     * window.
     */
    public final boolean getInPlace() { return inPlace; }
}
