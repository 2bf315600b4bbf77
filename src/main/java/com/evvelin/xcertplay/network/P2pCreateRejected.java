/*
 * An IOException that carries an integer reason code; a null message is rejected.
 */
package com.evvelin.xcertplay.network;

import java.io.IOException;

import java.util.Objects;

public final class P2pCreateRejected extends IOException {
   public final int reason;

   public P2pCreateRejected(int reason, String message) {
      super(message);
      Objects.requireNonNull(message);
      this.reason = reason;
   }
}
