package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum WiredNoTcpRecovery$Step {
    /**
     * Declaration order is the order tried, and the count of steps sets MAX_STARTUP_RETRIES.
     */
    RESEND_4301(true, "resend-4301", "0x4301 start session sent again on the open iAP2 link"),
    REIDENTIFY_USB(false, "reidentify-usb", "the USB chain run again (0x52, re-enumeration, USBMUX, Lockdown, iAP2, NCM/VPN)"),
    REATTACH_NCM_VPN(true, "reattach-ncm-vpn", "NCM/VPN transport detached and attached again, then 0x4301 again");

    private final boolean inPlace;
    private final String label;
    private final String tag;

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());

    /**
     * The second argument is the tag and the third is the label.
     */
    WiredNoTcpRecovery$Step(boolean inPlace, String tag, String label) {
        this.inPlace = inPlace;
        this.tag = tag;
        this.label = label;
    }

    /**
     * True keeps the run going with a new 12 s wait; false ends it.
     */
    public final boolean getInPlace() {
        return this.inPlace;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getTag() {
        return this.tag;
    }
}
