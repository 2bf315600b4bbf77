/*
 * Models each stage of a CarPlay connection attempt as a closed family of value types. Because the
 * base is sealed with no permits clause, only the subclasses nested here may extend it, so a
 * caller can switch over every stage exhaustively. Stages that carry no data are stateless classes
 * reached through a shared INSTANCE constant, and their equality depends on class alone. Stages
 * that carry data (Failed, HotspotReady, SwitchingBluetoothRoute, SwitchingWifiLink,
 * WaitingForIphoneReconnect and WaitingForIphoneWifi) hold final fields, and their equals,
 * hashCode and toString are built field by field in declaration order. No state is shared between
 * the types, and no call order is required.
 */
package com.evvelin.xcertplay.orchestration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import java.util.Objects;
import com.evvelin.xcertplay.usbbt.UsbBtReconnectStatus;

/**
 * Base type for the stages of the CarPlay connection flow.
 */
public abstract sealed class CarPlayStatus {

    /**
     * Stateless stage shared through INSTANCE. The class has no explicit constructor, so Java
     * gives it a public default one, and separately created instances still compare equal to
     * INSTANCE because equality checks only the class.
     */
    public static final class AttachingNetwork extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.AttachingNetwork INSTANCE = new CarPlayStatus.AttachingNetwork();

       @NotNull
       @Override
       public final String toString() {
          return "AttachingNetwork";
       }

       /**
        * A fixed constant, so every instance hashes alike, which keeps hashCode consistent with
        * the class-only equals below.
        */
       @Override
       public final int hashCode() {
          return 2102914985;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          // Identity is a fast path. Otherwise any object of this exact type is equal, and null
          // falls through to false because instanceof is false for null.
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.AttachingNetwork) ? false : true;
          }
       }
    }

    /**
     * Another data-free stage, following the same pattern: INSTANCE shared, equality by class,
     * fixed hash.
     */
    public static final class ConnectingBluetooth extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.ConnectingBluetooth INSTANCE = new CarPlayStatus.ConnectingBluetooth();

       @NotNull
       @Override
       public final String toString() {
          return "ConnectingBluetooth";
       }

       @Override
       public final int hashCode() {
          return 49871902;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.ConnectingBluetooth) ? false : true;
          }
       }
    }

    /**
     * Data-free stage. It is distinct from ConnectingBluetooth in equals, since each class's
     * instanceof test rejects the other.
     */
    public static final class ConnectingControl extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.ConnectingControl INSTANCE = new CarPlayStatus.ConnectingControl();

       @NotNull
       @Override
       public final String toString() {
          return "ConnectingControl";
       }

       @Override
       public final int hashCode() {
          return 1047870157;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.ConnectingControl) ? false : true;
          }
       }
    }

    /**
     * Data-free stage whose toString is its bare class name, with no parentheses, unlike the
     * data-carrying stages.
     */
    public static final class ControlEnded extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.ControlEnded INSTANCE = new CarPlayStatus.ControlEnded();

       @NotNull
       @Override
       public final String toString() {
          return "ControlEnded";
       }

       @Override
       public final int hashCode() {
          return -274653419;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.ControlEnded) ? false : true;
          }
       }
    }

    /**
     * Data-free stage. Callers may compare it with == against INSTANCE or with equals; both agree
     * for INSTANCE itself, but only equals also matches a separately constructed instance.
     */
    public static final class DiscoveringIphone extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.DiscoveringIphone INSTANCE = new CarPlayStatus.DiscoveringIphone();

       @NotNull
       @Override
       public final String toString() {
          return "DiscoveringIphone";
       }

       @Override
       public final int hashCode() {
          return 878854822;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.DiscoveringIphone) ? false : true;
          }
       }
    }

    /**
     * Data-free stage with the same INSTANCE, constant hash and class-only equals layout.
     */
    public static final class DiscoveringMfi extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.DiscoveringMfi INSTANCE = new CarPlayStatus.DiscoveringMfi();

       @NotNull
       @Override
       public final String toString() {
          return "DiscoveringMfi";
       }

       @Override
       public final int hashCode() {
          return -1203641969;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.DiscoveringMfi) ? false : true;
          }
       }
    }

    /**
     * Error stage carrying a message and a flag. Two Failed values are equal only when both
     * message and flag match.
     */
    public static final class Failed extends CarPlayStatus {
       @NotNull
       public final String message;
       /**
        * Defaults to false when the one-argument constructor is used, so new Failed("x") equals
        * new Failed("x", false).
        */
       public final boolean wifiResetRequired;

       /**
        * Convenience form that fixes the flag at false; the two-argument constructor is the only
        * way to set it true.
        */
       public Failed(@NotNull String message) {
          this.message = message;
          this.wifiResetRequired = false;
       }

       public Failed(@NotNull String message, boolean wifiResetRequired) {
          this.message = message;
          this.wifiResetRequired = wifiResetRequired;
       }

       @NotNull
       @Override
       public final String toString() {
          // Prints both fields in declaration order, e.g. Failed(message=x,
          // wifiResetRequired=false).
          return "Failed(message=" + message + ", wifiResetRequired=" + wifiResetRequired + ")";
       }

       @Override
       public final int hashCode() {
          // Message hash folded with the flag using the same 1231/1237 values Boolean.hashCode
          // returns. For message "x" (hash 120) and false, this gives 120*31+1237 = 4957; with
          // true it gives 3720+1231 = 4951.
          var result = message.hashCode();
          result = result * 31 + (wifiResetRequired ? 1231 : 1237);
          return result;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else if (!(other instanceof CarPlayStatus.Failed)) {
             return false;
          } else {
             CarPlayStatus.Failed failed = (CarPlayStatus.Failed)other;
             // The message is checked first; the flag is compared only once the messages match.
             if (!Objects.equals(message, failed.message)) {
                return false;
             } else {
                return wifiResetRequired == failed.wifiResetRequired;
             }
          }
       }
    }

    /**
     * Stage holding the hotspot details: SSID, band, channel, BSSID, address and backend name.
     * Equality requires all six to match.
     */
    public static final class HotspotReady extends CarPlayStatus {
       @NotNull
       public final String ssid;
       @NotNull
       public final String band;
       /**
        * Primitive int, so it is compared with != and enters the hash as its raw value.
        */
       public final int channel;
       public final String bssid;
       @NotNull
       public final String address;
       @NotNull
       public final String backend;

       public HotspotReady(@NotNull String ssid, @NotNull String band, int channel, String bssid, @NotNull String address, @NotNull String backend) {
          this.ssid = ssid;
          this.band = band;
          this.channel = channel;
          this.bssid = bssid;
          this.address = address;
          this.backend = backend;
       }

       @NotNull
       @Override
       public final String toString() {
          return "HotspotReady(ssid=" + ssid + ", band=" + band + ", channel=" + channel + ", bssid=" + bssid + ", address=" + address + ", backend=" + backend + ")";
       }

       @Override
       public final int hashCode() {
          // Standard multiply-by-31 fold over all six fields in declaration order. A null bssid
          // contributes 0 at its step instead of throwing, while the other fields are dereferenced
          // directly and rely on their @NotNull contract.
          var result = ssid.hashCode();
          result = result * 31 + band.hashCode();
          result = result * 31 + channel;
          result = result * 31 + (bssid == null ? 0 : bssid.hashCode());
          result = result * 31 + address.hashCode();
          result = result * 31 + backend.hashCode();
          return result;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else if (!(other instanceof CarPlayStatus.HotspotReady)) {
             return false;
          } else {
             CarPlayStatus.HotspotReady ready = (CarPlayStatus.HotspotReady)other;
             if (!Objects.equals(ssid, ready.ssid)) {
                return false;
             } else if (!Objects.equals(band, ready.band)) {
                return false;
             } else if (channel != ready.channel) {
                return false;
             } else if (!Objects.equals(bssid, ready.bssid)) {
                return false;
             } else if (!Objects.equals(address, ready.address)) {
                return false;
             } else {
                return Objects.equals(backend, ready.backend);
             }
          }
       }
    }

    /**
     * Data-free stage marking the point the flow reaches after the MFi discovery and waiting
     * stages in this set.
     */
    public static final class MfiReady extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.MfiReady INSTANCE = new CarPlayStatus.MfiReady();

       @NotNull
       @Override
       public final String toString() {
          return "MfiReady";
       }

       @Override
       public final int hashCode() {
          return 1629154635;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.MfiReady) ? false : true;
          }
       }
    }

    /**
     * Data-free stage; the same three overrides as the other singletons, differing only in name
     * and hash constant.
     */
    public static final class OpeningDataPaths extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.OpeningDataPaths INSTANCE = new CarPlayStatus.OpeningDataPaths();

       @NotNull
       @Override
       public final String toString() {
          return "OpeningDataPaths";
       }

       @Override
       public final int hashCode() {
          return 508757156;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.OpeningDataPaths) ? false : true;
          }
       }
    }

    /**
     * Data-free stage; toString returns just "Pairing".
     */
    public static final class Pairing extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.Pairing INSTANCE = new CarPlayStatus.Pairing();

       @NotNull
       @Override
       public final String toString() {
          return "Pairing";
       }

       @Override
       public final int hashCode() {
          return 1048855568;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.Pairing) ? false : true;
          }
       }
    }

    /**
     * Data-free stage. It is kept separate from RequestingMfiPermission so the two never compare
     * equal.
     */
    public static final class RequestingIphonePermission extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.RequestingIphonePermission INSTANCE = new CarPlayStatus.RequestingIphonePermission();

       @NotNull
       @Override
       public final String toString() {
          return "RequestingIphonePermission";
       }

       @Override
       public final int hashCode() {
          return 925813023;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.RequestingIphonePermission) ? false : true;
          }
       }
    }

    /**
     * Data-free stage, distinguished from its iPhone counterpart only by class.
     */
    public static final class RequestingMfiPermission extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.RequestingMfiPermission INSTANCE = new CarPlayStatus.RequestingMfiPermission();

       @NotNull
       @Override
       public final String toString() {
          return "RequestingMfiPermission";
       }

       @Override
       public final int hashCode() {
          return -1671484172;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.RequestingMfiPermission) ? false : true;
          }
       }
    }

    /**
     * Data-free stage with class-only equality and a fixed hash.
     */
    public static final class RunningControl extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.RunningControl INSTANCE = new CarPlayStatus.RunningControl();

       @NotNull
       @Override
       public final String toString() {
          return "RunningControl";
       }

       @Override
       public final int hashCode() {
          return 1204259926;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.RunningControl) ? false : true;
          }
       }
    }

    /**
     * Data-free stage; it and WirelessActive are separate classes and never equal each other.
     */
    public static final class RunningWireless extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.RunningWireless INSTANCE = new CarPlayStatus.RunningWireless();

       @NotNull
       @Override
       public final String toString() {
          return "RunningWireless";
       }

       @Override
       public final int hashCode() {
          return -1755758651;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.RunningWireless) ? false : true;
          }
       }
    }

    /**
     * Data-free stage with the standard INSTANCE layout.
     */
    public static final class SelectingConfiguration extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.SelectingConfiguration INSTANCE = new CarPlayStatus.SelectingConfiguration();

       @NotNull
       @Override
       public final String toString() {
          return "SelectingConfiguration";
       }

       @Override
       public final int hashCode() {
          return 2001124072;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.SelectingConfiguration) ? false : true;
          }
       }
    }

    /**
     * Data-free stage, distinct from HotspotReady, which is the data-carrying stage for the same
     * hotspot.
     */
    public static final class StartingHotspot extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.StartingHotspot INSTANCE = new CarPlayStatus.StartingHotspot();

       @NotNull
       @Override
       public final String toString() {
          return "StartingHotspot";
       }

       @Override
       public final int hashCode() {
          return 1742142391;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.StartingHotspot) ? false : true;
          }
       }
    }

    /**
     * Stage recording a Bluetooth route change from one WirelessBtRoute to another, with a code
     * string and an evidence string. All four fields are required non-null.
     */
    public static final class SwitchingBluetoothRoute extends CarPlayStatus {
       @NotNull
       public final WirelessBtRoute from;
       @NotNull
       public final WirelessBtRoute to;
       @NotNull
       public final String code;
       @NotNull
       public final String evidence;

       public SwitchingBluetoothRoute(
          @NotNull WirelessBtRoute from,
          @NotNull WirelessBtRoute to,
          @NotNull String code,
          @NotNull String evidence
       ) {
          this.from = from;
          this.to = to;
          this.code = code;
          this.evidence = evidence;
       }

       @NotNull
       @Override
       public final String toString() {
          return "SwitchingBluetoothRoute(from=" + from + ", to=" + to + ", code=" + code + ", evidence=" + evidence + ")";
       }

       @Override
       public final int hashCode() {
          // The hash starts from from.hashCode() and folds in to, code and evidence with the usual
          // factor of 31, so the order of from and to matters: swapping them generally changes the
          // hash.
          var result = from.hashCode();
          result = result * 31 + to.hashCode();
          result = result * 31 + code.hashCode();
          result = result * 31 + evidence.hashCode();
          return result;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else if (!(other instanceof CarPlayStatus.SwitchingBluetoothRoute)) {
             return false;
          } else {
             CarPlayStatus.SwitchingBluetoothRoute route = (CarPlayStatus.SwitchingBluetoothRoute)other;
             // The route values are compared by reference with != rather than equals, while the
             // two strings below use Objects.equals.
             if (from != route.from) {
                return false;
             } else if (to != route.to) {
                return false;
             } else if (!Objects.equals(code, route.code)) {
                return false;
             } else {
                return Objects.equals(evidence, route.evidence);
             }
          }
       }
    }

    /**
     * Stage recording a Wi-Fi hotspot mode change, with a delay in seconds and an evidence string.
     * Unlike the Bluetooth variant, the starting mode may be absent.
     */
    public static final class SwitchingWifiLink extends CarPlayStatus {
       @Nullable
       public final WirelessHotspotMode from;
       @NotNull
       public final WirelessHotspotMode to;
       /**
        * A long, hashed with Long.hashCode, which XORs the high and low 32-bit halves; a value
        * such as 30 fits in the low half and hashes to 30.
        */
       public final long afterSeconds;
       @NotNull
       public final String evidence;

       public SwitchingWifiLink(
          @Nullable WirelessHotspotMode from,
          @NotNull WirelessHotspotMode to,
          long afterSeconds,
          @NotNull String evidence
       ) {
          this.from = from;
          this.to = to;
          this.afterSeconds = afterSeconds;
          this.evidence = evidence;
       }

       @NotNull
       @Override
       public final String toString() {
          return "SwitchingWifiLink(from=" + from + ", to=" + to + ", afterSeconds=" + afterSeconds + ", evidence=" + evidence + ")";
       }

       @Override
       public final int hashCode() {
          // A null from contributes 0 instead of being dereferenced; the other fields are declared
          // non-null and are called directly.
          var result = from == null ? 0 : from.hashCode();
          result = result * 31 + to.hashCode();
          result = result * 31 + java.lang.Long.hashCode(afterSeconds);
          result = result * 31 + evidence.hashCode();
          return result;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else if (!(other instanceof CarPlayStatus.SwitchingWifiLink)) {
             return false;
          } else {
             CarPlayStatus.SwitchingWifiLink link = (CarPlayStatus.SwitchingWifiLink)other;
             // Reference comparison handles a null from without a null check: two null from values
             // pass, and a null against a non-null value fails.
             if (from != link.from) {
                return false;
             } else if (to != link.to) {
                return false;
             } else if (afterSeconds != link.afterSeconds) {
                return false;
             } else {
                return Objects.equals(evidence, link.evidence);
             }
          }
       }
    }

    /**
     * Data-free stage. WaitingForIphoneReconnect, WaitingForIphoneWifi and the other
     * WaitingForIphone variants are separate classes and never equal to it.
     */
    public static final class WaitingForIphone extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.WaitingForIphone INSTANCE = new CarPlayStatus.WaitingForIphone();

       @NotNull
       @Override
       public final String toString() {
          return "WaitingForIphone";
       }

       @Override
       public final int hashCode() {
          return 1265541305;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.WaitingForIphone) ? false : true;
          }
       }
    }

    /**
     * Stage that wraps a UsbBtReconnectStatus. Its equality and hash come from that single field
     * alone.
     */
    public static final class WaitingForIphoneReconnect extends CarPlayStatus {
       @NotNull
       public final UsbBtReconnectStatus reconnect;

       public WaitingForIphoneReconnect(@NotNull UsbBtReconnectStatus reconnect) {
          this.reconnect = reconnect;
       }

       @NotNull
       @Override
       public final String toString() {
          return "WaitingForIphoneReconnect(reconnect=" + reconnect + ")";
       }

       @Override
       public final int hashCode() {
          // Delegates directly to the wrapped status, so two wrappers hash alike exactly when
          // their reconnect values do; the field is declared non-null and is called without a
          // check.
          return reconnect.hashCode();
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else if (!(other instanceof CarPlayStatus.WaitingForIphoneReconnect)) {
             return false;
          } else {
             CarPlayStatus.WaitingForIphoneReconnect status = (CarPlayStatus.WaitingForIphoneReconnect)other;
             // Equality is delegated to the wrapped status's own equals through Objects.equals.
             return Objects.equals(reconnect, status.reconnect);
          }
       }
    }

    /**
     * Data-free stage with the standard INSTANCE, fixed-hash and class-only equality layout.
     */
    public static final class WaitingForIphoneTrust extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.WaitingForIphoneTrust INSTANCE = new CarPlayStatus.WaitingForIphoneTrust();

       @NotNull
       @Override
       public final String toString() {
          return "WaitingForIphoneTrust";
       }

       @Override
       public final int hashCode() {
          return -247776993;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.WaitingForIphoneTrust) ? false : true;
          }
       }
    }

    /**
     * Data-free stage, kept separate from WaitingForIphoneTrust so each prints and compares by its
     * own class.
     */
    public static final class WaitingForIphoneUnlock extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.WaitingForIphoneUnlock INSTANCE = new CarPlayStatus.WaitingForIphoneUnlock();

       @NotNull
       @Override
       public final String toString() {
          return "WaitingForIphoneUnlock";
       }

       @Override
       public final int hashCode() {
          return 933510493;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.WaitingForIphoneUnlock) ? false : true;
          }
       }
    }

    /**
     * Stage carrying a three-state hotspot flag and a boolean. It distinguishes unknown (null)
     * from a definite yes or no.
     */
    public static final class WaitingForIphoneWifi extends CarPlayStatus {
       /**
        * A boxed Boolean rather than a primitive, so null is a third value distinct from both true
        * and false in equals, hashCode and toString.
        */
       @Nullable
       public final Boolean joinedHotspot;
       public final boolean noTcp;

       public WaitingForIphoneWifi(@Nullable Boolean joinedHotspot, boolean noTcp) {
          this.joinedHotspot = joinedHotspot;
          this.noTcp = noTcp;
       }

       @NotNull
       @Override
       public final String toString() {
          return "WaitingForIphoneWifi(joinedHotspot=" + joinedHotspot + ", noTcp=" + noTcp + ")";
       }

       @Override
       public final int hashCode() {
          // Null maps to 0; otherwise the Boolean's own hash (1231 for true, 1237 for false) is
          // used before noTcp is folded in. For (null, true) this gives 0*31+1231 = 1231; for
          // (true, false) it gives 1231*31+1237 = 39398.
          var result = joinedHotspot == null ? 0 : joinedHotspot.hashCode();
          result = result * 31 + (noTcp ? 1231 : 1237);
          return result;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else if (!(other instanceof CarPlayStatus.WaitingForIphoneWifi)) {
             return false;
          } else {
             CarPlayStatus.WaitingForIphoneWifi wifi = (CarPlayStatus.WaitingForIphoneWifi)other;
             // Objects.equals makes null match only null, so (null, false) and (false, false) are
             // unequal.
             if (!Objects.equals(joinedHotspot, wifi.joinedHotspot)) {
                return false;
             } else {
                return noTcp == wifi.noTcp;
             }
          }
       }
    }

    /**
     * Data-free stage with the standard singleton layout.
     */
    public static final class WaitingForMfi extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.WaitingForMfi INSTANCE = new CarPlayStatus.WaitingForMfi();

       @NotNull
       @Override
       public final String toString() {
          return "WaitingForMfi";
       }

       @Override
       public final int hashCode() {
          return -1382976420;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.WaitingForMfi) ? false : true;
          }
       }
    }

    /**
     * Data-free stage. It is distinct from WaitingForIphone in equals even though both concern
     * waiting for a phone.
     */
    public static final class WaitingForPairedIphone extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.WaitingForPairedIphone INSTANCE = new CarPlayStatus.WaitingForPairedIphone();

       @NotNull
       @Override
       public final String toString() {
          return "WaitingForPairedIphone";
       }

       @Override
       public final int hashCode() {
          return 1962897426;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.WaitingForPairedIphone) ? false : true;
          }
       }
    }

    /**
     * Data-free stage with class-only equality and a fixed hash constant.
     */
    public static final class WaitingForReenumeration extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.WaitingForReenumeration INSTANCE = new CarPlayStatus.WaitingForReenumeration();

       @NotNull
       @Override
       public final String toString() {
          return "WaitingForReenumeration";
       }

       @Override
       public final int hashCode() {
          return -1184111200;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.WaitingForReenumeration) ? false : true;
          }
       }
    }

    /**
     * Data-free stage, the last of the nested subclasses the sealed base permits, following the
     * same INSTANCE pattern as the others.
     */
    public static final class WirelessActive extends CarPlayStatus {
       @NotNull
       public static final CarPlayStatus.WirelessActive INSTANCE = new CarPlayStatus.WirelessActive();

       @NotNull
       @Override
       public final String toString() {
          return "WirelessActive";
       }

       @Override
       public final int hashCode() {
          return -2033709572;
       }

       @Override
       public final boolean equals(@Nullable Object other) {
          if (this == other) {
             return true;
          } else {
             return !(other instanceof CarPlayStatus.WirelessActive) ? false : true;
          }
       }
    }
}
