package com.evvelin.xcertplay.network;

import java.io.IOException;

import kotlin.ExceptionsKt;

/** Result of probing a CarPlay endpoint. */
public final class CarPlayBonjourEvent$Probed implements CarPlayBonjourEvent {
  public final CarPlayBonjourEndpoint endpoint;
  public final int attempts;
  public final String statusLine;
  /**
   * statusLine and error may be null. equals tolerates null, and in hashCode a null adds 0.
   * endpoint must be non-null for hashCode.
   */
  public final IOException error;

  public CarPlayBonjourEvent$Probed(
      CarPlayBonjourEndpoint endpoint, int attempts, String statusLine, IOException error) {
    this.endpoint = endpoint;
    this.attempts = attempts;
    this.statusLine = statusLine;
    this.error = error;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CarPlayBonjourEvent$Probed)) {
      return false;
    }
    CarPlayBonjourEvent$Probed probed = (CarPlayBonjourEvent$Probed) o;
    if (!ExceptionsKt.areEqual(endpoint, probed.endpoint)) {
      return false;
    }
    if (attempts != probed.attempts) {
      return false;
    }
    if (!ExceptionsKt.areEqual(statusLine, probed.statusLine)) {
      return false;
    }
    // Throwable does not override equals, so two events carrying different exception instances
    // compare unequal even with the same message.
    return ExceptionsKt.areEqual(error, probed.error);
  }

  @Override
  public int hashCode() {
    int result = (endpoint.hashCode() * 31 + attempts) * 31;
    result = (result + (statusLine == null ? 0 : statusLine.hashCode())) * 31;
    return result + (error != null ? error.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "Probed(endpoint="
        + endpoint
        + ", attempts="
        + attempts
        + ", statusLine="
        + statusLine
        + ", error="
        + error
        + ")";
  }
}
