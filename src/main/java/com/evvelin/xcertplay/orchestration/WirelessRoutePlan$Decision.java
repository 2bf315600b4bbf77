package com.evvelin.xcertplay.orchestration;

import kotlin.ExceptionsKt;

/** The planned route: the first route to try, an optional fallback, the reason, what was skipped, and
 *  whether to ask for permission first. */
public final class WirelessRoutePlan$Decision {
   public final WirelessBtRoute first;
   public final WirelessBtRoute fallback;
   public final String reason;
   public final WirelessRoutePlan$Skip skipped;
   public final boolean askPermission;

   public WirelessRoutePlan$Decision(WirelessBtRoute first, WirelessBtRoute fallback, String reason, WirelessRoutePlan$Skip skipped, boolean askPermission) {
      super();
      // Only first is null-checked; fallback, reason and skipped are stored as given, so a null
      // one shows as "null" in toString.
      ExceptionsKt.checkNotNullParameter("first", first);
      this.first = first;
      this.fallback = fallback;
      this.reason = reason;
      this.skipped = skipped;
      this.askPermission = askPermission;
   }

   /** Default-arguments constructor: bit 8 of the mask drops {@code skipped}, bit 0x10 drops {@code askPermission}. */
   public WirelessRoutePlan$Decision(WirelessBtRoute first, WirelessBtRoute fallback, String reason, WirelessRoutePlan$Skip skipped, boolean askPermission, int mask) {
      // Example: mask 0x18 gives skipped null and askPermission false whatever was passed; bits
      // below 8 have no effect here.
      this(first, fallback, reason, (mask & 8) != 0 ? null : skipped, (mask & 0x10) != 0 ? false : askPermission);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof WirelessRoutePlan$Decision)) {
         return false;
      } else {
         WirelessRoutePlan$Decision decision = (WirelessRoutePlan$Decision) other;
         // Routes and skipped are compared by reference, while reason is compared by value with a
         // null-aware check.
         if (this.first != decision.first) {
            return false;
         } else if (this.fallback != decision.fallback) {
            return false;
         } else if (!ExceptionsKt.areEqual(this.reason, decision.reason)) {
            return false;
         } else if (this.skipped != decision.skipped) {
            return false;
         } else {
            return this.askPermission == decision.askPermission;
         }
      }
   }

   @Override
   public final int hashCode() {
      int hash = this.first.hashCode() * 31;
      WirelessBtRoute fallback = this.fallback;
      int fallbackHash;
      // A null fallback adds 0, so decisions without a fallback still hash alike when their other
      // fields match.
      if (fallback == null) {
         fallbackHash = 0;
      } else {
         fallbackHash = fallback.hashCode();
      }

      // Each field is folded in as hash*31 + fieldHash in field order, the same fields equals
      // compares.
      hash = ((hash + fallbackHash) * 31 + this.reason.hashCode()) * 31;
      WirelessRoutePlan$Skip skipped = this.skipped;
      int skippedHash;
      if (skipped == null) {
         skippedHash = 0;
      } else {
         skippedHash = skipped.hashCode();
      }

      return (hash + skippedHash) * 31 + Boolean.hashCode(this.askPermission);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("Decision(first=");
      builder.append(this.first);
      builder.append(", fallback=");
      builder.append(this.fallback);
      builder.append(", reason=");
      builder.append(this.reason);
      builder.append(", skipped=");
      builder.append(this.skipped);
      builder.append(", askPermission=");
      builder.append(this.askPermission);
      builder.append(")");
      return builder.toString();
   }
}
