/*
 * Describes one field of a catalog entry: numeric id, name, wire type, whether it must appear,
 * whether it may repeat, and a list of child entries. Equality, hashing and text form cover all
 * six values, and the constructor rejects only a null type or children list, storing the list
 * reference as passed.
 */
package com.evvelin.xcertplay.iap2.catalog;

import java.util.List;

import java.util.Objects;

public final class Iap2FieldSpec {
   public final List children;
   public final int id;
   public final String name;
   public final boolean repeatable;
   public final boolean required;
   public final Iap2WireType type;

   public Iap2FieldSpec(int id, String name, Iap2WireType type, boolean required, boolean repeatable, List children) {
      Objects.requireNonNull(type, "type");
      Objects.requireNonNull(children, "children");
      this.id = id;
      this.name = name;
      this.type = type;
      this.required = required;
      this.repeatable = repeatable;
      this.children = children;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this != obj) {
         if (obj instanceof Iap2FieldSpec) {
            Iap2FieldSpec spec = (Iap2FieldSpec) obj;
            // Name is dereferenced directly here and in hashCode, so it must be non-null; children
            // are compared with List.equals, so when they hold further specs, equality recurses
            // through the whole tree in order.
            if (this.id != spec.id || !this.name.equals(spec.name) || this.type != spec.type || this.required != spec.required || this.repeatable != spec.repeatable || !Objects.equals(this.children, spec.children)) {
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
      // Each boolean contributes 1231 for true and 1237 for false, the same values
      // Boolean.hashCode uses.
      return this.children.hashCode() + ((((((this.type.hashCode() + ((this.name.hashCode() + this.id * 31) * 31)) * 31) + (this.required ? 1231 : 1237)) * 31) + (this.repeatable ? 1231 : 1237)) * 31);
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder("Iap2FieldSpec(id=");
      sb.append(this.id);
      sb.append(", name=");
      sb.append(this.name);
      sb.append(", type=");
      sb.append(this.type);
      sb.append(", required=");
      sb.append(this.required);
      sb.append(", repeatable=");
      sb.append(this.repeatable);
      sb.append(", children=");
      sb.append(this.children);
      sb.append(")");
      return sb.toString();
   }
}
