package com.evvelin.xcertplay;

import com.evvelin.xcertplay.usbbt.UsbBtReconnectStatus;

import java.util.Objects;

/** The state the connection status view is built from. */
public final class ConnectionUi$Input {
    public final ConnectionProgress.State progress;
    public final boolean sessionRunning;
    public final boolean sessionActive;
    public final UsbBtReconnectStatus reconnect;
    public final ConnectionUi.WirelessReady wirelessReady;
    public final String wirelessIdleHint;
    public final boolean iphoneOnUsb;
    public final String iphoneName;
    public final long now;

    /**
     * reconnect, wirelessReady and wirelessIdleHint must be non-null. progress and iphoneName are
     * not checked and may be null. now is supplied by the caller; nothing here reads a clock.
     */
    public ConnectionUi$Input(ConnectionProgress.State progress, boolean sessionRunning, boolean sessionActive, UsbBtReconnectStatus reconnect, ConnectionUi.WirelessReady wirelessReady, String wirelessIdleHint, boolean iphoneOnUsb, String iphoneName, long now) {
        Objects.requireNonNull(reconnect, "reconnect");
        Objects.requireNonNull(wirelessReady, "wirelessReady");
        Objects.requireNonNull(wirelessIdleHint, "wirelessIdleHint");
        this.progress = progress;
        this.sessionRunning = sessionRunning;
        this.sessionActive = sessionActive;
        this.reconnect = reconnect;
        this.wirelessReady = wirelessReady;
        this.wirelessIdleHint = wirelessIdleHint;
        this.iphoneOnUsb = iphoneOnUsb;
        this.iphoneName = iphoneName;
        this.now = now;
    }
}
