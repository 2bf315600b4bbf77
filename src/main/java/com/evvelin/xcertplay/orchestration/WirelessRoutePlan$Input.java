package com.evvelin.xcertplay.orchestration;

import kotlin.ExceptionsKt;

/** Everything the route plan depends on. */
public final class WirelessRoutePlan$Input {
   public final WirelessBtRoute remembered;
   public final CarBt car;
   public final DongleState dongle;
   public final boolean mayAskPermission;
   public final RouteTrigger trigger;
   public final boolean dongleHasKeys;
   public final boolean externalBtOn;
   public final boolean carHasPairedIphone;

   public WirelessRoutePlan$Input(WirelessBtRoute remembered, CarBt car, DongleState dongle, boolean mayAskPermission, RouteTrigger trigger, boolean dongleHasKeys, boolean externalBtOn, boolean carHasPairedIphone) {
      super();
      // Only car, dongle and trigger are required; remembered may be null when no route has been
      // stored.
      ExceptionsKt.checkNotNullParameter("car", car);
      ExceptionsKt.checkNotNullParameter("dongle", dongle);
      ExceptionsKt.checkNotNullParameter("trigger", trigger);
      this.remembered = remembered;
      this.car = car;
      this.dongle = dongle;
      this.mayAskPermission = mayAskPermission;
      this.trigger = trigger;
      this.dongleHasKeys = dongleHasKeys;
      this.externalBtOn = externalBtOn;
      this.carHasPairedIphone = carHasPairedIphone;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof WirelessRoutePlan$Input)) {
         return false;
      } else {
         WirelessRoutePlan$Input input = (WirelessRoutePlan$Input) other;
         // Object fields are compared by reference and the flags by value, so two inputs are equal
         // only when all eight fields match.
         if (this.remembered != input.remembered) {
            return false;
         } else if (this.car != input.car) {
            return false;
         } else if (this.dongle != input.dongle) {
            return false;
         } else if (this.mayAskPermission != input.mayAskPermission) {
            return false;
         } else if (this.trigger != input.trigger) {
            return false;
         } else if (this.dongleHasKeys != input.dongleHasKeys) {
            return false;
         } else if (this.externalBtOn != input.externalBtOn) {
            return false;
         } else if (this.carHasPairedIphone != input.carHasPairedIphone) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public final int hashCode() {
      WirelessBtRoute remembered = this.remembered;
      int rememberedHash;
      // A null remembered adds 0 to the hash, so inputs with no stored route still hash alike when
      // the rest matches.
      if (remembered == null) {
         rememberedHash = 0;
      } else {
         rememberedHash = remembered.hashCode();
      }

      // This must combine only fields that equals compares, so equal inputs always get equal
      // hashes; a field added to one method belongs in the other too.
      return ((((((rememberedHash * 31 + this.car.hashCode()) * 31 + this.dongle.hashCode()) * 31 + Boolean.hashCode(this.mayAskPermission))
                  * 31
               + this.trigger.hashCode())
            * 31
            + Boolean.hashCode(this.dongleHasKeys))
         * 31
         + Boolean.hashCode(this.externalBtOn))
      * 31
      + Boolean.hashCode(this.carHasPairedIphone);
   }

   @Override
   public final String toString() {
      // A null remembered prints as "null"; every field appears in declaration order.
      return "Input(remembered="
         + this.remembered
         + ", car="
         + this.car
         + ", dongle="
         + this.dongle
         + ", mayAskPermission="
         + this.mayAskPermission
         + ", trigger="
         + this.trigger
         + ", dongleHasKeys="
         + this.dongleHasKeys
         + ", externalBtOn="
         + this.externalBtOn
         + ", carHasPairedIphone="
         + this.carHasPairedIphone
         + ")";
   }
}
