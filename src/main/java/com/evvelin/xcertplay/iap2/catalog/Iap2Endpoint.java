/*
 * Final-field value record describing one catalog entry: a numeric id, name, feature, direction,
 * confidence and a list of field descriptions, with equality, hashing and text form built from all
 * six values. The constructor rejects a null direction, confidence or fields list, while name and
 * feature are stored unchecked.
 */
package com.evvelin.xcertplay.iap2.catalog;

import java.util.List;

import java.util.Objects;

public final class Iap2Endpoint {
   public final Iap2Confidence confidence;
   public final Iap2Direction direction;
   public final int id;
   public final List fields;
   public final String feature;
   public final String name;

   public Iap2Endpoint(int id, String name, String feature, Iap2Direction direction, Iap2Confidence confidence, List fields) {
      Objects.requireNonNull(direction, "direction");
      Objects.requireNonNull(confidence, "confidence");
      Objects.requireNonNull(fields, "fields");
      this.id = id;
      this.name = name;
      this.feature = feature;
      this.direction = direction;
      this.confidence = confidence;
      // The list reference is kept as passed, so later changes made through the caller's reference
      // also change this endpoint's equality and hash.
      this.fields = fields;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this != obj) {
         if (obj instanceof Iap2Endpoint) {
            Iap2Endpoint endpoint = (Iap2Endpoint) obj;
            // Name and feature are dereferenced directly here and in hashCode, so both must be
            // non-null for these methods to work; fields are compared with List.equals, so element
            // order counts.
            if (this.id != endpoint.id || !this.name.equals(endpoint.name) || !this.feature.equals(endpoint.feature) || this.direction != endpoint.direction || this.confidence != endpoint.confidence || !Objects.equals(this.fields, endpoint.fields)) {
               return false;
            }
         } else {
            return false;
         }
      }
      return true;
   }

   @Override
   public final int hashCode() {
      return this.fields.hashCode() + ((this.confidence.hashCode() + ((this.direction.hashCode() + ((this.feature.hashCode() + ((this.name.hashCode() + this.id * 31) * 31)) * 31)) * 31)) * 31);
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder("Iap2Endpoint(id=");
      sb.append(this.id);
      sb.append(", name=");
      sb.append(this.name);
      sb.append(", feature=");
      sb.append(this.feature);
      sb.append(", direction=");
      sb.append(this.direction);
      sb.append(", confidence=");
      sb.append(this.confidence);
      sb.append(", fields=");
      sb.append(this.fields);
      sb.append(")");
      return sb.toString();
   }
}
