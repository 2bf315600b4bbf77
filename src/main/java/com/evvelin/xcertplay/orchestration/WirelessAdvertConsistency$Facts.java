package com.evvelin.xcertplay.orchestration;

import com.evvelin.xcertplay.CarBrand$$ExternalSyntheticOutline0;
import com.evvelin.xcertplay.CarBrand$$ExternalSyntheticOutline1;
import com.evvelin.xcertplay.SettingsKit$_CC;

import java.util.LinkedHashMap;

import kotlin.ExceptionsKt;

/**
 * Snapshot of the values a wireless advert was built from, compared field by field in equals.
 */
public final class WirelessAdvertConsistency$Facts {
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
    public WirelessAdvertConsistency$Facts(int listenerPort, int startSessionPort, int bonjourPort, String startSessionDeviceId, LinkedHashMap bonjourTxt, String sentSsid, String sentPassphrase, String activeSsid, String activePassphrase, int sentChannel) {
        ExceptionsKt.checkNotNullParameter("startSessionDeviceId", startSessionDeviceId);
        ExceptionsKt.checkNotNullParameter("sentSsid", sentSsid);
        ExceptionsKt.checkNotNullParameter("sentPassphrase", sentPassphrase);
        ExceptionsKt.checkNotNullParameter("activeSsid", activeSsid);
        ExceptionsKt.checkNotNullParameter("activePassphrase", activePassphrase);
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
            if (o instanceof WirelessAdvertConsistency$Facts) {
                WirelessAdvertConsistency$Facts facts = (WirelessAdvertConsistency$Facts) o;
                if (this.listenerPort == facts.listenerPort && this.startSessionPort == facts.startSessionPort && this.bonjourPort == facts.bonjourPort && ExceptionsKt.areEqual(this.startSessionDeviceId, facts.startSessionDeviceId) && this.bonjourTxt.equals(facts.bonjourTxt) && ExceptionsKt.areEqual(this.sentSsid, facts.sentSsid) && ExceptionsKt.areEqual(this.sentPassphrase, facts.sentPassphrase) && ExceptionsKt.areEqual(this.activeSsid, facts.activeSsid) && ExceptionsKt.areEqual(this.activePassphrase, facts.activePassphrase) && this.sentChannel == facts.sentChannel) {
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
        int hc2 = CarBrand$$ExternalSyntheticOutline1.m(this.startSessionDeviceId, hc1, 31);
        int hc3 = (((hc2 + this.bonjourTxt.hashCode()) * 31));
        int hc4 = CarBrand$$ExternalSyntheticOutline1.m(this.sentSsid, hc3, 31);
        int hc5 = CarBrand$$ExternalSyntheticOutline1.m(this.sentPassphrase, hc4, 31);
        int hc6 = CarBrand$$ExternalSyntheticOutline1.m(this.activeSsid, hc5, 31);
        return CarBrand$$ExternalSyntheticOutline1.m(this.activePassphrase, hc6, 31) + this.sentChannel;
    }

    /**
     * Both passphrases appear verbatim in this text, so wherever it is logged they are logged as
     * well.
     */
    public final String toString() {
        StringBuilder sb = CarBrand$$ExternalSyntheticOutline0.m("Facts(listenerPort=", this.listenerPort, this.startSessionPort, ", startSessionPort=", ", bonjourPort=");
        sb.append(this.bonjourPort);
        sb.append(", startSessionDeviceId=");
        sb.append(this.startSessionDeviceId);
        sb.append(", bonjourTxt=");
        sb.append(this.bonjourTxt);
        sb.append(", sentSsid=");
        sb.append(this.sentSsid);
        sb.append(", sentPassphrase=");
        SettingsKit$_CC.m(sb, this.sentPassphrase, ", activeSsid=", this.activeSsid, ", activePassphrase=");
        sb.append(this.activePassphrase);
        sb.append(", sentChannel=");
        sb.append(this.sentChannel);
        sb.append(")");
        return sb.toString();
    }
}
