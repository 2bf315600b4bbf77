package com.evvelin.xcertplay.network;

import kotlin.ExceptionsKt;

/**
 * Wraps a resolved endpoint. Equality and hash delegate entirely to the endpoint, which must be
 * non-null for hashCode.
 */
public final class CarPlayBonjourEvent$Resolved implements CarPlayBonjourEvent {
  public final CarPlayBonjourEndpoint endpoint;

  public CarPlayBonjourEvent$Resolved(CarPlayBonjourEndpoint endpoint) {
    this.endpoint = endpoint;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CarPlayBonjourEvent$Resolved)) {
      return false;
    }
    CarPlayBonjourEvent$Resolved resolved = (CarPlayBonjourEvent$Resolved) o;
    return ExceptionsKt.areEqual(endpoint, resolved.endpoint);
  }

  @Override
  public int hashCode() {
    return endpoint.hashCode();
  }

  @Override
  public String toString() {
    return "Resolved(endpoint=" + endpoint + ")";
  }
}
