/*
 * Turns a SetupProblem into three string resource ids (title, reason and next step) and lists the
 * actions a problem may offer, each with its label resource. words looks the problem's ordinal up
 * in the WhenMappings table, which is built when that nested class is first used, and switches on
 * the case number it finds to build a new Words. A problem whose slot holds 0 falls to the default
 * branch and throws NoWhenBranchMatchedException, so each SetupProblem constant needs both a table
 * entry and a matching switch case. Apart from that table the class keeps no state, and its only
 * constructor is private.
 */
package com.evvelin.xcertplay;

import com.carup.car.R;
import com.evvelin.xcertplay.orchestration.SetupProblem;

import kotlin.NoWhenBranchMatchedException;

/**
 * Texts and the offered action for a setup problem.
 */
public final class SetupProblemText {
    /**
     * Nothing creates an instance: every member is static, or is a nested type used on its own.
     */
    private SetupProblemText() {
    }

    /**
     * Actions a setup problem can offer, each holding the string resource id of its label.
     */
    public enum Action {
        /**
         * Each constant passes a single label resource id to the enum constructor, and getLabel
         * hands that id back unchanged, so the label is an R.string id and not text.
         */
        TRY_AGAIN(R.string.setup_try_again),
        ALLOW(R.string.setup_allow),
        OPEN_HOTSPOT_SETTINGS(R.string.open_car_hotspot_settings),
        USE_WIRELESS(R.string.row_use_wireless),
        USE_WIRED(R.string.row_use_wired);

        /**
         * Set only in the constructor, so a constant's label stays fixed for as long as the
         * process runs.
         */
        private final int label;

        Action(int label) {
            this.label = label;
        }

        /**
         * Returns the resource id given at construction; the caller still has to resolve it
         * against a Context to get the words.
         */
        public final int getLabel() {
            return this.label;
        }
    }

    /**
     * Title, reason and next-step ints for one setup problem. The constructor takes them in that
     * order.
     */
    public static final class Words {
        /**
         * All three fields hold R.string ids, not text. They are public and final, so callers read
         * them directly and a Words never changes after it is built.
         */
        public final int next;
        public final int reason;
        public final int title;

        /**
         * The argument order is title, reason, next, while the fields are declared as next,
         * reason, title. Swapping two arguments still compiles, because all three are int, and the
         * wrong text would then be shown.
         */
        public Words(int title, int reason, int next) {
            this.title = title;
            this.reason = reason;
            this.next = next;
        }
    }

    /**
     * The title, reason and next step shown for {@code problem}, by its case in
     * WhenMappings.
     */
    public static Words words(SetupProblem problem) {
        // problem.ordinal() throws NullPointerException when problem is null. The number read from
        // the table picks the row. Example: CAR_BT_NO_RFCOMM is stored as 1, so case 1 returns the
        // three setup_car_bt_no_rfcomm ids.
        switch (WhenMappings.$EnumSwitchMapping$0[problem.ordinal()]) {
            // Each case builds a new Words on every call. Its three ids share one resource stem
            // and differ only in the _title, _reason and _next suffix, which keeps a case's row
            // easy to check.
            case 1: return new Words(R.string.setup_car_bt_no_rfcomm_title, R.string.setup_car_bt_no_rfcomm_reason, R.string.setup_car_bt_no_rfcomm_next);
            // Case 2 is the wireless-only retries-stopped text. The general one is case 23, so the
            // two constants lead to different strings.
            case 2: return new Words(R.string.setup_wireless_retries_stopped_title, R.string.setup_wireless_retries_stopped_reason, R.string.setup_wireless_retries_stopped_next);
            case 3: return new Words(R.string.setup_vpn_grant_failed_title, R.string.setup_vpn_grant_failed_reason, R.string.setup_vpn_grant_failed_next);
            case 4: return new Words(R.string.setup_iphone_dropped_at_once_title, R.string.setup_iphone_dropped_at_once_reason, R.string.setup_iphone_dropped_at_once_next);
            case 5: return new Words(R.string.setup_no_iphone_on_usb_title, R.string.setup_no_iphone_on_usb_reason, R.string.setup_no_iphone_on_usb_next);
            case 6: return new Words(R.string.setup_usb_permission_pending_title, R.string.setup_usb_permission_pending_reason, R.string.setup_usb_permission_pending_next);
            case 7: return new Words(R.string.setup_usb_permission_denied_title, R.string.setup_usb_permission_denied_reason, R.string.setup_usb_permission_denied_next);
            case 8: return new Words(R.string.setup_usb_permission_unanswered_title, R.string.setup_usb_permission_unanswered_reason, R.string.setup_usb_permission_unanswered_next);
            case 9: return new Words(R.string.setup_mfi_permission_unanswered_title, R.string.setup_mfi_permission_unanswered_reason, R.string.setup_mfi_permission_unanswered_next);
            case 10: return new Words(R.string.setup_iphone_not_in_carplay_mode_title, R.string.setup_iphone_not_in_carplay_mode_reason, R.string.setup_iphone_not_in_carplay_mode_next);
            case 11: return new Words(R.string.setup_iphone_left_usb_title, R.string.setup_iphone_left_usb_reason, R.string.setup_iphone_left_usb_next);
            case 12: return new Words(R.string.setup_usb_unstable_title, R.string.setup_usb_unstable_reason, R.string.setup_usb_unstable_next);
            // The resource stem here is setup_trust_pending, without the iphone_ part that the
            // constant IPHONE_TRUST_PENDING carries, so search by the stem and not by the
            // constant's name.
            case 13: return new Words(R.string.setup_trust_pending_title, R.string.setup_trust_pending_reason, R.string.setup_trust_pending_next);
            case 14: return new Words(R.string.setup_iphone_locked_title, R.string.setup_iphone_locked_reason, R.string.setup_iphone_locked_next);
            case 15: return new Words(R.string.setup_iphone_not_trusted_title, R.string.setup_iphone_not_trusted_reason, R.string.setup_iphone_not_trusted_next);
            case 16: return new Words(R.string.setup_usb_network_failed_title, R.string.setup_usb_network_failed_reason, R.string.setup_usb_network_failed_next);
            case 17: return new Words(R.string.setup_vpn_consent_pending_title, R.string.setup_vpn_consent_pending_reason, R.string.setup_vpn_consent_pending_next);
            case 18: return new Words(R.string.setup_vpn_consent_denied_title, R.string.setup_vpn_consent_denied_reason, R.string.setup_vpn_consent_denied_next);
            case 19: return new Words(R.string.setup_wireless_permission_denied_title, R.string.setup_wireless_permission_denied_reason, R.string.setup_wireless_permission_denied_next);
            case 20: return new Words(R.string.setup_iphone_not_on_wifi_title, R.string.setup_iphone_not_on_wifi_reason, R.string.setup_iphone_not_on_wifi_next);
            case 21: return new Words(R.string.setup_iphone_on_wifi_no_carplay_title, R.string.setup_iphone_on_wifi_no_carplay_reason, R.string.setup_iphone_on_wifi_no_carplay_next);
            case 22: return new Words(R.string.setup_connection_lost_title, R.string.setup_connection_lost_reason, R.string.setup_connection_lost_next);
            // RETRIES_STOPPED lands here through slot value 23 and uses its own resources, kept
            // apart from WIRELESS_RETRIES_STOPPED at case 2.
            case 23: return new Words(R.string.setup_retries_stopped_title, R.string.setup_retries_stopped_reason, R.string.setup_retries_stopped_next);
            case 24: return new Words(R.string.setup_system_hotspot_locked_title, R.string.setup_system_hotspot_locked_reason, R.string.setup_system_hotspot_locked_next);
            case 25: return new Words(R.string.setup_wireless_never_joined_title, R.string.setup_wireless_never_joined_reason, R.string.setup_wireless_never_joined_next);
            case 26: return new Words(R.string.setup_wireless_joined_no_carplay_title, R.string.setup_wireless_joined_no_carplay_reason, R.string.setup_wireless_joined_no_carplay_next);
            case 27: return new Words(R.string.setup_wireless_joined_no_tcp_title, R.string.setup_wireless_joined_no_tcp_reason, R.string.setup_wireless_joined_no_tcp_next);
            case 28: return new Words(R.string.setup_wired_no_tcp_title, R.string.setup_wired_no_tcp_reason, R.string.setup_wired_no_tcp_next);
            case 29: return new Words(R.string.setup_vpn_tun_stuck_title, R.string.setup_vpn_tun_stuck_reason, R.string.setup_vpn_tun_stuck_next);
            case 30: return new Words(R.string.setup_usb_config_held_title, R.string.setup_usb_config_held_reason, R.string.setup_usb_config_held_next);
            case 31: return new Words(R.string.setup_usb_held_by_app_title, R.string.setup_usb_held_by_app_reason, R.string.setup_usb_held_by_app_next);
            // Reached for any ordinal whose slot still holds 0, meaning a SetupProblem constant
            // the table never assigned. The caller then gets an unchecked exception, not fallback
            // text.
            default: throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Maps each SetupProblem ordinal to a case number starting at 1, so a switch can dispatch on a
     * plain int.
     */
    public static abstract class WhenMappings {
        /**
         * The array is indexed by SetupProblem ordinal and holds case numbers 1 to 31. It is
         * public and the reference is handed out as is, so writing into its elements changes what
         * words returns for the whole process.
         */
        public static final int[] $EnumSwitchMapping$0;

        static {
            // Sized by the number of SetupProblem constants present at run time. Slots never assigned
            // stay 0, and 0 matches no case.
            int[] mapping = new int[SetupProblem.values().length];
            // Each assignment has its own try. A constant missing at run time then leaves only its
            // slot at 0 instead of failing the whole static initializer with NoSuchFieldError.
            try {
                // CAR_BT_NO_RFCOMM's slot gets case 1, which words turns into the car Bluetooth
                // RFCOMM texts.
                mapping[SetupProblem.CAR_BT_NO_RFCOMM.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                // Case 2 must stay distinct from case 23, because the two retries-stopped problems
                // show different wording.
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
                // IPHONE_TRUST_PENDING gets 13, which selects the setup_trust_pending strings.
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
                // WIRELESS_PERMISSION_DENIED gets 19. This is a separate problem from the USB
                // permission denial at case 7, and each has its own texts.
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
                // CONNECTION_LOST gets 22. A number given to two constants would make both show
                // the same texts, so each value from 1 to 31 appears once.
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
                // Cases 25, 26 and 27 are the wireless join problems: never joined, joined without
                // CarPlay, and joined without TCP. They are numbered in that order.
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
                // WIRED_NO_TCP gets 28, the wired counterpart of case 27, with texts of its own.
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
                // USB_HELD_BY_APP is the last one mapped, with case 31. The switch in words has
                // exactly 31 numbered cases, one for each assignment in this block, so adding a
                // problem means extending both.
                mapping[SetupProblem.USB_HELD_BY_APP.ordinal()] = 31;
            } catch (NoSuchFieldError e) {
            }
            // Case numbers follow the order listed here, not the declaration order of SetupProblem. A
            // new constant needs its own slot and number, or it falls to the 0 case.
            $EnumSwitchMapping$0 = mapping;
        }
    }
}
