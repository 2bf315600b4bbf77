package com.evvelin.xcertplay.orchestration;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Holder of the wireless advertisement facts.
 */
public final class WirelessAdvertConsistency {
    private WirelessAdvertConsistency() {}

    /**
     * Snapshot of the values a wireless advert was built from, compared field by field in equals.
     */
    public static final class Facts {
        public final int listenerPort;
        public final int startSessionPort;
        public final int bonjourPort;
        public final String startSessionDeviceId;
        public final LinkedHashMap bonjourTxt;
        public final String sentSsid;
        public final String sentPassphrase;
        public final String activeSsid;
        public final String activePassphrase;
        public final int sentChannel;

        /**
         * bonjourTxt is not null-checked here, but equals and hashCode call methods on it, so it must
         * be non-null.
         */
        public Facts(int listenerPort, int startSessionPort, int bonjourPort, String startSessionDeviceId, LinkedHashMap bonjourTxt, String sentSsid, String sentPassphrase, String activeSsid, String activePassphrase, int sentChannel) {
            Objects.requireNonNull(startSessionDeviceId);
            Objects.requireNonNull(sentSsid);
            Objects.requireNonNull(sentPassphrase);
            Objects.requireNonNull(activeSsid);
            Objects.requireNonNull(activePassphrase);
            this.listenerPort = listenerPort;
            this.startSessionPort = startSessionPort;
            this.bonjourPort = bonjourPort;
            this.startSessionDeviceId = startSessionDeviceId;
            this.bonjourTxt = bonjourTxt;
            this.sentSsid = sentSsid;
            this.sentPassphrase = sentPassphrase;
            this.activeSsid = activeSsid;
            this.activePassphrase = activePassphrase;
            this.sentChannel = sentChannel;
        }

        /**
         * Two Facts are equal only when all ten fields match. bonjourTxt uses map equality, which
         * ignores entry order.
         */
        public final boolean equals(Object o) {
            if (this != o) {
                if (o instanceof WirelessAdvertConsistency.Facts) {
                    WirelessAdvertConsistency.Facts facts = (WirelessAdvertConsistency.Facts) o;
                    if (this.listenerPort == facts.listenerPort && this.startSessionPort == facts.startSessionPort && this.bonjourPort == facts.bonjourPort && Objects.equals(this.startSessionDeviceId, facts.startSessionDeviceId) && this.bonjourTxt.equals(facts.bonjourTxt) && Objects.equals(this.sentSsid, facts.sentSsid) && Objects.equals(this.sentPassphrase, facts.sentPassphrase) && Objects.equals(this.activeSsid, facts.activeSsid) && Objects.equals(this.activePassphrase, facts.activePassphrase) && this.sentChannel == facts.sentChannel) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            // Fields are folded in the order equals checks them, each step multiplying by 31. Any
            // field added to equals must be added here too.
            int hc1 = (((((this.listenerPort * 31) + this.startSessionPort) * 31) + this.bonjourPort) * 31);
            int hc2 = (hc1 + Objects.hashCode(this.startSessionDeviceId)) * 31;
            int hc3 = (((hc2 + this.bonjourTxt.hashCode()) * 31));
            int hc4 = (hc3 + Objects.hashCode(this.sentSsid)) * 31;
            int hc5 = (hc4 + Objects.hashCode(this.sentPassphrase)) * 31;
            int hc6 = (hc5 + Objects.hashCode(this.activeSsid)) * 31;
            return (hc6 + Objects.hashCode(this.activePassphrase)) * 31 + this.sentChannel;
        }

        /**
         * Both passphrases appear verbatim in this text, so wherever it is logged they are logged as
         * well.
         */
        public final String toString() {
            StringBuilder sb = new StringBuilder("Facts(listenerPort=");
            sb.append(this.listenerPort);
            sb.append(", startSessionPort=");
            sb.append(this.startSessionPort);
            sb.append(", bonjourPort=");
            sb.append(this.bonjourPort);
            sb.append(", startSessionDeviceId=");
            sb.append(this.startSessionDeviceId);
            sb.append(", bonjourTxt=");
            sb.append(this.bonjourTxt);
            sb.append(", sentSsid=");
            sb.append(this.sentSsid);
            sb.append(", sentPassphrase=");
            sb.append(this.sentPassphrase);
            sb.append(", activeSsid=");
            sb.append(this.activeSsid);
            sb.append(", activePassphrase=");
            sb.append(this.activePassphrase);
            sb.append(", sentChannel=");
            sb.append(this.sentChannel);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Maps each hotspot mode's ordinal to a 1-based case number. Modes not listed stay 0.
     */
    public static abstract class WhenMappings {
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
}
