package com.evvelin.xcertplay;

import com.evvelin.xcertplay.orchestration.SetupProblem;

/**
 * Maps each SetupProblem ordinal to a case number starting at 1, so a switch can dispatch on a
 * plain int.
 */
public abstract class SetupProblemText$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Sized by the number of SetupProblem constants present at run time. Slots never assigned
        // stay 0, and 0 matches no case.
        int[] mapping = new int[SetupProblem.values().length];
        // Each assignment has its own try. A constant missing at run time then leaves only its
        // slot at 0 instead of failing the whole static initializer with NoSuchFieldError.
        try {
            mapping[SetupProblem.CAR_BT_NO_RFCOMM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.WIRELESS_RETRIES_STOPPED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.VPN_GRANT_FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.IPHONE_DROPPED_AT_ONCE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.NO_IPHONE_ON_USB.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.USB_PERMISSION_PENDING.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.USB_PERMISSION_DENIED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.USB_PERMISSION_UNANSWERED.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.MFI_PERMISSION_UNANSWERED.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.IPHONE_NOT_IN_CARPLAY_MODE.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.IPHONE_LEFT_USB.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.USB_UNSTABLE.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.IPHONE_TRUST_PENDING.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.IPHONE_LOCKED.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.IPHONE_NOT_TRUSTED.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.USB_NETWORK_FAILED.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.VPN_CONSENT_PENDING.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.VPN_CONSENT_DENIED.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.WIRELESS_PERMISSION_DENIED.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.IPHONE_NOT_ON_WIFI.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.IPHONE_ON_WIFI_NO_CARPLAY.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.CONNECTION_LOST.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.RETRIES_STOPPED.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.SYSTEM_HOTSPOT_LOCKED.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.WIRELESS_NEVER_JOINED.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.WIRELESS_JOINED_NO_CARPLAY.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.WIRELESS_JOINED_NO_TCP.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.WIRED_NO_TCP.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.VPN_TUN_STUCK.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.USB_CONFIG_HELD.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[SetupProblem.USB_HELD_BY_APP.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        // Case numbers follow the order listed here, not the declaration order of SetupProblem. A
        // new constant needs its own slot and number, or it falls to the 0 case.
        $EnumSwitchMapping$0 = mapping;
    }
}
