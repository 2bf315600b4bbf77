package com.evvelin.xcertplay.orchestration;

/** A setup problem that stops a connection; ConnectionError.codeOf gives each its fixed code. */
public enum SetupProblem {
    NO_IPHONE_ON_USB,
    USB_PERMISSION_PENDING,
    USB_PERMISSION_DENIED,
    USB_PERMISSION_UNANSWERED,
    MFI_PERMISSION_UNANSWERED,
    IPHONE_NOT_IN_CARPLAY_MODE,
    IPHONE_LEFT_USB,
    USB_UNSTABLE,
    IPHONE_LOCKED,
    IPHONE_TRUST_PENDING,
    IPHONE_NOT_TRUSTED,
    USB_NETWORK_FAILED,
    VPN_CONSENT_PENDING,
    VPN_CONSENT_DENIED,
    WIRELESS_PERMISSION_DENIED,
    SYSTEM_HOTSPOT_LOCKED,
    IPHONE_NOT_ON_WIFI,
    WIRELESS_NEVER_JOINED,
    IPHONE_ON_WIFI_NO_CARPLAY,
    WIRELESS_JOINED_NO_CARPLAY,
    CONNECTION_LOST,
    RETRIES_STOPPED,
    CAR_BT_NO_RFCOMM,
    WIRELESS_RETRIES_STOPPED,
    VPN_GRANT_FAILED,
    IPHONE_DROPPED_AT_ONCE,
    WIRELESS_JOINED_NO_TCP,
    WIRED_NO_TCP,
    VPN_TUN_STUCK,
    USB_CONFIG_HELD,
    USB_HELD_BY_APP;

    /**
     * Whether the problem stops the automatic retries: it needs a person (a refusal, a setting, a
     * held device) or the retries already ran out, so trying again by itself would fail the same way.
     */
    public boolean getStopsRetry() {
        switch (this) {
            case USB_PERMISSION_DENIED:
            case IPHONE_NOT_IN_CARPLAY_MODE:
            case IPHONE_NOT_TRUSTED:
            case VPN_CONSENT_DENIED:
            case WIRELESS_PERMISSION_DENIED:
            case SYSTEM_HOTSPOT_LOCKED:
            case RETRIES_STOPPED:
            case WIRELESS_RETRIES_STOPPED:
            case VPN_GRANT_FAILED:
            case USB_CONFIG_HELD:
            case USB_HELD_BY_APP:
            // The no-TCP ladder gave up ("not retrying"): the iPhone is to be plugged in again.
            case WIRED_NO_TCP:
                return true;
            default:
                return false;
        }
    }
}
