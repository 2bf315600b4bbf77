/*
 * Pairs a nullable Boolean availability flag with a nullable identifier, giving the flag three
 * states: true, false or unset. Equality and hashing accept nulls on both fields, so unset and
 * false stay distinct.
 */
package com.evvelin.xcertplay.iap2.message;

import java.util.Objects;

public final class Iap2AvailabilityState {

   public final Boolean available;
   public final String identifier;

   public Iap2AvailabilityState(Boolean available, String identifier) {
      this.available = available;
      this.identifier = identifier;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof Iap2AvailabilityState)) {
         return false;
      }
      Iap2AvailabilityState state = (Iap2AvailabilityState) obj;
      if (!Objects.equals(this.available, state.available)) {
         return false;
      }
      return Objects.equals(this.identifier, state.identifier);
   }

   @Override
   public final int hashCode() {
      Boolean available = this.available;
      // A null flag counts as 0; for example, available TRUE (hash 1231) with a null identifier
      // gives 1231 * 31 + 0 = 38161.
      int result = (available == null ? 0 : available.hashCode()) * 31;
      String identifier = this.identifier;
      return result + (identifier != null ? identifier.hashCode() : 0);
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder("Iap2AvailabilityState(available=");
      sb.append(this.available);
      sb.append(", identifier=");
      sb.append(this.identifier);
      sb.append(")");
      return sb.toString();
   }
}
