package com.evvelin.xcertplay.network;

import java.net.Inet6Address;

/** A client network interface and its link-local IPv6 host address. */
public final class ExternalWifiManager$ClientInterface {

    /**
     * name is the interface name. hostAddress is passed as-is into WirelessHotspotInfo.
     */
    public final String name;
    public final Inet6Address hostAddress;

  public ExternalWifiManager$ClientInterface(String name, Inet6Address hostAddress) {
    this.name = name;
    this.hostAddress = hostAddress;
  }
}
