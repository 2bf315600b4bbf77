/*
 * Immutable value holding a resolved Bonjour service's name, host, port and Bluetooth identifier,
 * with field-by-field equality so that two equal resolutions compare and hash alike.
 */
package com.evvelin.xcertplay.network;

import java.util.Objects;

/** Resolved CarPlay Bonjour endpoint. */
public final class CarPlayBonjourEndpoint {
  public final String serviceName;
  public final String host;
  public final int port;
  public final String bluetoothId;

  public CarPlayBonjourEndpoint(String serviceName, String host, int port, String bluetoothId) {
    this.serviceName = serviceName;
    this.host = host;
    this.port = port;
    this.bluetoothId = bluetoothId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CarPlayBonjourEndpoint)) {
      return false;
    }
    CarPlayBonjourEndpoint endpoint = (CarPlayBonjourEndpoint) o;
    if (!Objects.equals(serviceName, endpoint.serviceName)) {
      return false;
    }
    if (!Objects.equals(host, endpoint.host)) {
      return false;
    }
    if (port != endpoint.port) {
      return false;
    }
    return Objects.equals(bluetoothId, endpoint.bluetoothId);
  }

  @Override
  public int hashCode() {
    // Chains the four fields with multiplier 31, giving ((serviceName*31 + host)*31 + port)*31 +
    // bluetoothId. serviceName and host are dereferenced here, so hashing needs them non-null,
    // while a null bluetoothId adds 0.
    int result = serviceName.hashCode() * 31;
    result = ((result + host.hashCode()) * 31 + port) * 31;
    return result + (bluetoothId == null ? 0 : bluetoothId.hashCode());
  }

  @Override
  public String toString() {
    return "CarPlayBonjourEndpoint(serviceName="
        + serviceName
        + ", host="
        + host
        + ", port="
        + port
        + ", bluetoothId="
        + bluetoothId
        + ")";
  }
}
