/*
 * Turns setup problems into short, stable code strings, and turns such codes into readable
 * evidence text. codeOf maps each SetupProblem constant it lists to one code. reasonEvidence takes
 * a code, from codeOf or from the hotspot, Bluetooth, audio and wireless families, picks a fixed
 * sentence for it and appends whatever detail was observed. Neither method reads or writes shared
 * state, so they can be called in any order. FailureKind names four ways an attempt ended.
 */
package com.evvelin.xcertplay.orchestration;

import kotlin.NoWhenBranchMatchedException;

import java.util.Objects;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.text.StringsKt;

/**
 * The app's stable error codes for setup problems, and the plain-English reasons behind them.
 */
public abstract class ConnectionError {

    /** How a failed attempt went wrong. */
    public enum FailureKind {
        STALL,
        TIMEOUT,
        REFUSED,
        EXCEPTION;

        /**
         * Built once from values(), so its order follows the declaration order: STALL, TIMEOUT,
         * REFUSED, EXCEPTION.
         */
        private static final EnumEntries<FailureKind> $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    // Hotspot/Bluetooth, audio and wireless code lists; built at class load but not kept.
    static {
        // Every code in these three lists has its own case in reasonEvidence. A new code added to
        // a list without a matching case there falls through to the generic text.
        CollectionsKt.listOf(new String[]{"HS-01-DENIED", "HS-02-PW", "HS-03-NAME", "HS-04-ROOT",
                "HS-05-TIMEOUT", "HS-06-WRITE", "BT-01-NODONGLE", "BT-02-OFF", "BT-03-NOPERM", "BT-04-NOREPLY",
                "BT-05-NAME", "BT-06-SELFTEST", "BT-07-KERNEL"});
        CollectionsKt.listOf(new String[]{"AU-OUT-DECODER", "AU-OUT-TRACK", "AU-OUT-STREAM-FALLBACK",
                "AU-OUT-WRITE", "AU-MIC-NONE", "AU-MIC-INIT", "AU-MIC-BUSY", "AU-MIC-ENCODER", "AU-MIC-SOCKET",
                "AU-MIC-READ"});
        CollectionsKt.listOf(new String[]{"WL-37-NODATA", "WL-37-DECODE", "WL-37-NOSURFACE",
                "WD-23-NODATA", "WD-23-DECODE", "WD-23-NOSURFACE", "WL-31-NO-5702", "WL-32-CHANNEL",
                "WL-03-MODE-INCOMPAT", "WL-07-ROUTE-NODONGLE", "WL-09-ROUTE-PERM", "WL-11-ROUTE-FAIL",
                "WL-04-ROUTE-CAR", "WL-09-PERM-REPEAT", "WL-09-GRANT-FAIL"});
    }

    /**
     * Returns the code for a setup problem; a null problem throws NullPointerException from
     * requireNonNull before the switch. Five of these codes (WL-36-NO-TCP, WD-21-NO-TCP,
     * WD-14-TUN-STUCK, WD-09-CFG-HELD, WD-06-USB-HELD) have their own text in reasonEvidence. The
     * rest, such as WD-03-ABSENT, get its generic pointer back to SetupProblem.
     */
    public static String codeOf(SetupProblem problem) {
        Objects.requireNonNull(problem);
        switch (problem) {
            case NO_IPHONE_ON_USB: return "WD-03-ABSENT";
            case USB_PERMISSION_PENDING: return "WD-05-PERM-WAIT";
            case USB_PERMISSION_DENIED: return "WD-05-PERM-DENY";
            case USB_PERMISSION_UNANSWERED: return "WD-05-PERM-NOANSWER";
            case MFI_PERMISSION_UNANSWERED: return "WD-02-MFI-PERM";
            case IPHONE_NOT_IN_CARPLAY_MODE: return "WD-08-MODE";
            case IPHONE_LEFT_USB: return "WD-USB-LEFT";
            case USB_UNSTABLE: return "WD-USB-FLAP";
            case IPHONE_LOCKED: return "WD-10-LOCKED";
            case IPHONE_TRUST_PENDING: return "WD-11-TRUST-WAIT";
            case IPHONE_NOT_TRUSTED: return "WD-11-TRUST-DENY";
            case USB_NETWORK_FAILED: return "WD-14-NCM";
            case VPN_CONSENT_PENDING: return "WD-14-VPN-WAIT";
            case VPN_CONSENT_DENIED: return "WD-14-VPN-DENY";
            case WIRELESS_PERMISSION_DENIED: return "WL-02-PERM";
            case SYSTEM_HOTSPOT_LOCKED: return "WL-03-MODE-LOCK";
            case IPHONE_NOT_ON_WIFI: return "WL-34-JOIN-WAIT";
            case WIRELESS_NEVER_JOINED: return "WL-34-NEVER-JOIN";
            case IPHONE_ON_WIFI_NO_CARPLAY: return "WL-36-NO-CARPLAY";
            case WIRELESS_JOINED_NO_CARPLAY: return "WL-36-JOINED-NO-CP";
            case CONNECTION_LOST: return "CX-LOST";
            case RETRIES_STOPPED: return "WD-RETRY-STOP";
            case CAR_BT_NO_RFCOMM: return "WL-04-NO-RFCOMM";
            case WIRELESS_RETRIES_STOPPED: return "WL-RETRY-STOP";
            case VPN_GRANT_FAILED: return "WD-14-VPN-GRANT";
            case IPHONE_DROPPED_AT_ONCE: return "WD-USB-DROP-FAST";
            case WIRELESS_JOINED_NO_TCP: return "WL-36-NO-TCP";
            case WIRED_NO_TCP: return "WD-21-NO-TCP";
            case VPN_TUN_STUCK: return "WD-14-TUN-STUCK";
            case USB_CONFIG_HELD: return "WD-09-CFG-HELD";
            case USB_HELD_BY_APP: return "WD-06-USB-HELD";
            // Reached only by a SetupProblem constant without a case above, so a new constant must
            // get a case here or codeOf throws for it.
            default: throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Builds the reason text for a code: a fixed sentence chosen by exact, case-sensitive match,
     * plus the observed detail in parentheses. For example, reasonEvidence("BT-05-NAME", "len=0")
     * returns "Bluetooth name empty (len=0)".
     */
    public static String reasonEvidence(String code, String observed) {
        String evidence;
        Objects.requireNonNull(observed);
        // observed is null-checked but code is not; a null code still fails with
        // NullPointerException, because a Java switch on a String rejects null.
        switch (code) {
            case "HS-01-DENIED": evidence = "the system does not let apps change its hotspot (hidden soft-AP / tethering call refused)"; break;
            case "HS-02-PW": evidence = "hotspot password not 8-63 characters"; break;
            case "HS-03-NAME": evidence = "hotspot name empty or longer than 32 bytes"; break;
            case "HS-04-ROOT": evidence = "root shell not available, refused, or the root hotspot call failed"; break;
            case "HS-05-TIMEOUT": evidence = "the hotspot did not reach the asked state in time"; break;
            case "HS-06-WRITE": evidence = "Modify system settings not granted (Android 6-7.1 gate the hotspot on it)"; break;
            case "BT-01-NODONGLE": evidence = "no USB Bluetooth receiver on USB"; break;
            case "BT-02-OFF": evidence = "external Bluetooth switched off in Settings"; break;
            case "BT-03-NOPERM": evidence = "USB permission for the receiver not granted"; break;
            case "BT-04-NOREPLY": evidence = "the paired iPhone did not answer the page"; break;
            case "BT-05-NAME": evidence = "Bluetooth name empty"; break;
            case "BT-06-SELFTEST": evidence = "the receiver did not answer HCI Reset / Read BD_ADDR"; break;
            case "BT-07-KERNEL": evidence = "the system's Bluetooth driver owns the receiver"; break;
            case "AU-OUT-DECODER": evidence = "CarPlay sound: this unit could not start a decoder for the format; that sound is silent"; break;
            case "AU-OUT-TRACK": evidence = "CarPlay sound: the unit refused an audio output on the chosen and the music channel"; break;
            case "AU-OUT-STREAM-FALLBACK": evidence = "CarPlay sound: the unit refused the chosen channel; played on the music channel instead"; break;
            case "AU-OUT-WRITE": evidence = "CarPlay sound: the audio output died while playing; a new one is started"; break;
            case "AU-MIC-NONE": evidence = "microphone: no recording rate works on this unit (or not allowed); Siri and calls use the iPhone's microphone"; break;
            case "AU-MIC-INIT": evidence = "microphone: no source and rate could be opened; the iPhone hears nothing from the car"; break;
            case "AU-MIC-BUSY": evidence = "microphone: recording did not start; another app (the car's voice control) holds the microphone"; break;
            case "AU-MIC-ENCODER": evidence = "microphone: the Opus encoder is unavailable"; break;
            case "AU-MIC-SOCKET": evidence = "microphone: the uplink socket could not be opened"; break;
            case "AU-MIC-READ": evidence = "microphone: reading the recording failed while sending"; break;
            case "WL-32-CHANNEL": evidence = "Wi-Fi details sent with channel unknown (0); iPhone may not join"; break;
            case "WL-03-MODE-INCOMPAT": evidence = "LocalOnlyHotspot refused: incompatible Wi-Fi mode (system hotspot on)"; break;
            case "WL-07-ROUTE-NODONGLE": evidence = "remembered external Bluetooth route: no USB Bluetooth dongle on USB; used the car's Bluetooth"; break;
            case "WL-09-PERM-REPEAT": evidence = "external Bluetooth allowed before, but Android did not grant it at this attach; asked again"; break;
            case "WL-09-ROUTE-PERM": evidence = "remembered external Bluetooth route: USB permission for the dongle not granted; used the car's Bluetooth"; break;
            case "WL-09-GRANT-FAIL": evidence = "confirmed, but Free Auto could not make itself the external Bluetooth's default USB app"; break;
            case "WL-11-ROUTE-FAIL": evidence = "remembered external Bluetooth route: the dongle did not come up in time; used the car's Bluetooth"; break;
            case "WL-04-ROUTE-CAR": evidence = "remembered car Bluetooth route: the car's Bluetooth is off or unusable; used the external Bluetooth"; break;
            case "WL-31-NO-5702": evidence = "iPhone never sent 0x5702 request-wifi-configuration"; break;
            case "WL-37-NODATA": evidence = "SETUP done but no video bytes yet"; break;
            case "WL-37-DECODE": evidence = "video bytes arriving but decoder produced no frame"; break;
            case "WL-37-NOSURFACE": evidence = "video arriving but no Surface to show it (CarPlay screen behind home)"; break;
            // The WD-23 codes reuse the WL-37 sentences word for word, so only the code, not the
            // text, tells wired from wireless.
            case "WD-23-NODATA": evidence = "SETUP done but no video bytes yet"; break;
            case "WD-23-DECODE": evidence = "video bytes arriving but decoder produced no frame"; break;
            case "WD-23-NOSURFACE": evidence = "video arriving but no Surface to show it (CarPlay screen behind home)"; break;
            case "WL-36-NO-TCP": evidence = "iPhone on the car's Wi-Fi with the start session, but no TCP to the AirPlay port after the automatic full restarts (FIRST_TCP_TIMEOUT); on the iPhone: cellular data off and on, else Wi-Fi off and on"; break;
            case "WD-21-NO-TCP": evidence = "wired: NCM/VPN up and 0x4301 sent, but no TCP to the AirPlay port after 0x4301 again, the USB chain again and the transport re-attached (FIRST_TCP_TIMEOUT); unplug and plug the iPhone in again"; break;
            case "WD-09-CFG-HELD": evidence = "wired: Android refused to switch the iPhone to its CarPlay USB configuration even after detaching the head unit's drivers; a kernel driver (snd-usb-audio / ipheth) holds it"; break;
            case "WD-06-USB-HELD": evidence = "wired: the iPhone's USB device is open in another app on the head unit; Free Auto's one-time stop of that app was declined or did not work"; break;
            case "WD-14-TUN-STUCK": evidence = "wired: the previous session's VPN tun is still there (netd 'Failed to add uid rule' / 'Device or resource busy' at establish); root could not remove it; restart the head unit"; break;
            // Any other code, including every codeOf result except the five with cases above,
            // yields this pointer, e.g. "see SetupProblem for WD-03-ABSENT".
            default: evidence = "see SetupProblem for ".concat(code); break;
        }
        // A blank observed value, whether empty or only whitespace, adds nothing, so "   " gives
        // the bare sentence. Any other value is appended after a space in parentheses, so "x"
        // gives the sentence plus " (x)".
        return StringsKt.isBlank(observed) ? evidence : evidence + " (" + observed + ")";
    }
}
