/*
 * Immutable summary of a wireless control session: terminal and stage values, four counters and
 * two flags, all fixed in the constructor. Getters exist for five fields, while forwardedFrames,
 * wifiConfigurationsSent and carPlayStartSessionsSent are read directly as public fields. equals,
 * hashCode and toString all cover the full field set in declaration order.
 */
package com.evvelin.xcertplay.transport;

import java.util.Objects;

public final class Iap2WirelessControlResult {
    public final Iap2WirelessControlTerminal terminal;
    public final Iap2WirelessControlStage stage;
    public final int forwardedFrames;
    public final int wifiConfigurationsSent;
    public final int carPlayStartSessionsSent;
    public final boolean transportNotificationSeen;
    /**
     * Counted separately from wifiConfigurationsSent; the two are independent constructor
     * arguments with no relation enforced between them.
     */
    public final int postTransportWiFiConfigurationsSent;
    public final boolean wirelessCarPlayAvailableSeen;

    /**
     * Only the two enum arguments are null-checked; counters accept any int, negative included,
     * and both booleans are stored as passed.
     */
    public Iap2WirelessControlResult(Iap2WirelessControlTerminal terminal, Iap2WirelessControlStage stage, int forwardedFrames, int wifiConfigurationsSent, int carPlayStartSessionsSent, boolean transportNotificationSeen, int postTransportWiFiConfigurationsSent, boolean wirelessCarPlayAvailableSeen) {
        Objects.requireNonNull(terminal, "terminal");
        Objects.requireNonNull(stage, "stage");
        this.terminal = terminal;
        this.stage = stage;
        this.forwardedFrames = forwardedFrames;
        this.wifiConfigurationsSent = wifiConfigurationsSent;
        this.carPlayStartSessionsSent = carPlayStartSessionsSent;
        this.transportNotificationSeen = transportNotificationSeen;
        this.postTransportWiFiConfigurationsSent = postTransportWiFiConfigurationsSent;
        this.wirelessCarPlayAvailableSeen = wirelessCarPlayAvailableSeen;
    }

    public final Iap2WirelessControlTerminal getTerminal() {
        return this.terminal;
    }

    public final Iap2WirelessControlStage getStage() {
        return this.stage;
    }

    public final int getPostTransportWiFiConfigurationsSent() {
        return this.postTransportWiFiConfigurationsSent;
    }

    public final boolean getTransportNotificationSeen() {
        return this.transportNotificationSeen;
    }

    public final boolean getWirelessCarPlayAvailableSeen() {
        return this.wirelessCarPlayAvailableSeen;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Iap2WirelessControlResult)) {
            return false;
        }
        Iap2WirelessControlResult iap2WirelessControlResult = (Iap2WirelessControlResult) obj;
        // Enums are compared by identity; the remaining checks stop at the first field that
        // differs.
        if (this.terminal != iap2WirelessControlResult.terminal) {
            return false;
        }
        if (this.stage != iap2WirelessControlResult.stage) {
            return false;
        }
        if (this.forwardedFrames != iap2WirelessControlResult.forwardedFrames) {
            return false;
        }
        if (this.wifiConfigurationsSent != iap2WirelessControlResult.wifiConfigurationsSent) {
            return false;
        }
        if (this.carPlayStartSessionsSent != iap2WirelessControlResult.carPlayStartSessionsSent) {
            return false;
        }
        if (this.transportNotificationSeen != iap2WirelessControlResult.transportNotificationSeen) {
            return false;
        }
        if (this.postTransportWiFiConfigurationsSent != iap2WirelessControlResult.postTransportWiFiConfigurationsSent) {
            return false;
        }
        return this.wirelessCarPlayAvailableSeen == iap2WirelessControlResult.wirelessCarPlayAvailableSeen;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier fold over all eight fields in declaration order, each boolean adding
        // 1231 for true and 1237 for false, the same numbers Boolean.hashCode uses. Two results
        // differing only in wirelessCarPlayAvailableSeen differ in hash by exactly 6, since that
        // flag is added last with no further multiply.
        return (((((((((((((this.terminal.hashCode() * 31) + this.stage.hashCode()) * 31) + this.forwardedFrames) * 31) + this.wifiConfigurationsSent) * 31) + this.carPlayStartSessionsSent) * 31) + (this.transportNotificationSeen ? 1231 : 1237)) * 31) + this.postTransportWiFiConfigurationsSent) * 31) + (this.wirelessCarPlayAvailableSeen ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        // Produces the form Iap2WirelessControlResult(terminal=TIMED_OUT, stage=SUBSCRIBED,
        // forwardedFrames=3, ...), with fields in declaration order and enums printed by their
        // toString.
        StringBuilder sb = new StringBuilder();
        sb.append("Iap2WirelessControlResult(terminal=");
        sb.append(this.terminal);
        sb.append(", stage=");
        sb.append(this.stage);
        sb.append(", forwardedFrames=");
        sb.append(this.forwardedFrames);
        sb.append(", wifiConfigurationsSent=");
        sb.append(this.wifiConfigurationsSent);
        sb.append(", carPlayStartSessionsSent=");
        sb.append(this.carPlayStartSessionsSent);
        sb.append(", transportNotificationSeen=");
        sb.append(this.transportNotificationSeen);
        sb.append(", postTransportWiFiConfigurationsSent=");
        sb.append(this.postTransportWiFiConfigurationsSent);
        sb.append(", wirelessCarPlayAvailableSeen=");
        sb.append(this.wirelessCarPlayAvailableSeen);
        sb.append(")");
        return sb.toString();
    }
}
