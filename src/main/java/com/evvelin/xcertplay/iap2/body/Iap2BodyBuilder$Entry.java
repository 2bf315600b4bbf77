package com.evvelin.xcertplay.iap2.body;

import com.evvelin.xcertplay.iap2.catalog.Iap2WireType;
import com.evvelin.xcertplay.iap2.wire.Iap2Parameter;

import java.util.Objects;

/**
 * Pairs a parameter with the wire type it is encoded as. Only wireType is null-checked here.
 */
public final class Iap2BodyBuilder$Entry {

   public final Iap2Parameter parameter;
   public final Iap2WireType wireType;

   public Iap2BodyBuilder$Entry(Iap2Parameter parameter, Iap2WireType wireType) {
      Objects.requireNonNull(wireType, "wireType");
      this.parameter = parameter;
      this.wireType = wireType;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof Iap2BodyBuilder$Entry)) {
         return false;
      }
      Iap2BodyBuilder$Entry entry = (Iap2BodyBuilder$Entry) obj;
      if (!Objects.equals(this.parameter, entry.parameter)) {
         return false;
      }
      return this.wireType == entry.wireType;
   }

   @Override
   public final int hashCode() {
      // Both fields feed the hash, as in equals: parameter hash times 31 plus wire type hash.
      return this.wireType.hashCode() + (this.parameter.hashCode() * 31);
   }

   @Override
   public final String toString() {
      return "Entry(parameter=" + this.parameter + ", wireType=" + this.wireType + ")";
   }
}
