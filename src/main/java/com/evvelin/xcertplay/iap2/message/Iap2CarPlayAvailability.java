/*
 * Groups three availability states, for wired, wireless and theme-asset support, any of which may
 * be null. No field is checked, and equals, hashCode and toString all tolerate nulls, printing a
 * missing state as null.
 */
package com.evvelin.xcertplay.iap2.message;

import java.util.Objects;

public final class Iap2CarPlayAvailability {

   public final Iap2AvailabilityState themeAssets;
   public final Iap2AvailabilityState wired;
   public final Iap2AvailabilityState wireless;

   public Iap2CarPlayAvailability(Iap2AvailabilityState wired, Iap2AvailabilityState wireless, Iap2AvailabilityState themeAssets) {
      this.wired = wired;
      this.wireless = wireless;
      this.themeAssets = themeAssets;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof Iap2CarPlayAvailability)) {
         return false;
      }
      // States are compared with their own equals, so two holders match when each corresponding
      // state has the same flag and identifier.
      Iap2CarPlayAvailability availability = (Iap2CarPlayAvailability) obj;
      if (!Objects.equals(this.wired, availability.wired)) {
         return false;
      }
      if (!Objects.equals(this.wireless, availability.wireless)) {
         return false;
      }
      return Objects.equals(this.themeAssets, availability.themeAssets);
   }

   @Override
   public final int hashCode() {
      Iap2AvailabilityState wired = this.wired;
      int result = (wired == null ? 0 : wired.hashCode()) * 31;
      Iap2AvailabilityState wireless = this.wireless;
      int result2 = (result + (wireless == null ? 0 : wireless.hashCode())) * 31;
      Iap2AvailabilityState themeAssets = this.themeAssets;
      // The hash folds wired, wireless and themeAssets in that order: with all three null the
      // result is 0, and a state with both fields null also hashes to 0, so only equals tells
      // those two cases apart.
      return result2 + (themeAssets != null ? themeAssets.hashCode() : 0);
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder("Iap2CarPlayAvailability(wired=");
      sb.append(this.wired);
      sb.append(", wireless=");
      sb.append(this.wireless);
      sb.append(", themeAssets=");
      sb.append(this.themeAssets);
      sb.append(")");
      return sb.toString();
   }
}
