package com.evvelin.xcertplay.orchestration;

import java.util.Objects;

/**
 * Plans which Bluetooth actor carries the wireless CarPlay handoff: the car's own Bluetooth or a
 * USB Bluetooth dongle, from what each can do now and the route that worked last time.
 */
public final class WirelessRoutePlan {

   private WirelessRoutePlan() {
   }

   /** Why the car's own Bluetooth was passed over. */
   public enum Skip {
      /** The car's Bluetooth is switched off. */
      CAR_BLUETOOTH_OFF,
      /** The car runs its own (vendor) CarPlay Bluetooth stack. */
      CAR_VENDOR_STACK,
      /** The head unit has no Bluetooth adapter. */
      CAR_BLUETOOTH_ABSENT,
      /** The car's Bluetooth cannot open the RFCOMM channel the handoff needs. */
      CAR_NO_RFCOMM,
      /** The car has no paired iPhone yet. */
      CAR_NOT_PAIRED,
   }

   /**
    * The car's Bluetooth is tried first when it is usable and has a paired iPhone; a dongle that is
    * ready (or may be asked for) is the other route. A remembered route that is still usable goes
    * first. Permission for the dongle is only asked on a user-facing trigger (app open or tap).
    */
   public static Decision plan(Input input) {
      Objects.requireNonNull(input, "input");
      Skip carSkip;
      switch (input.car) {
         case VENDOR:
            carSkip = Skip.CAR_VENDOR_STACK;
            break;
         case NO_RFCOMM:
            carSkip = Skip.CAR_NO_RFCOMM;
            break;
         case ABSENT:
            carSkip = Skip.CAR_BLUETOOTH_ABSENT;
            break;
         case OFF:
            carSkip = Skip.CAR_BLUETOOTH_OFF;
            break;
         default:
            carSkip = input.carHasPairedIphone ? null : Skip.CAR_NOT_PAIRED;
            break;
      }
      boolean userFacing = input.trigger == RouteTrigger.APP_OPEN || input.trigger == RouteTrigger.TAP;
      boolean askPermission = input.dongle == DongleState.NOT_ALLOWED && input.mayAskPermission && userFacing;
      boolean dongleUsable = input.dongle == DongleState.READY || askPermission;
      boolean carUsable = carSkip == null;
      if (input.remembered != null) {
         switch (input.remembered) {
            case USB_DONGLE:
               if (dongleUsable) {
                  return new Decision(WirelessBtRoute.USB_DONGLE, carUsable ? WirelessBtRoute.CAR_BLUETOOTH : null,
                        "remembered dongle", carSkip, askPermission);
               }
               break;
            case CAR_BLUETOOTH:
               if (carUsable) {
                  return new Decision(WirelessBtRoute.CAR_BLUETOOTH, dongleUsable ? WirelessBtRoute.USB_DONGLE : null,
                        "remembered car Bluetooth", null, askPermission);
               }
               break;
         }
      }
      if (carUsable) {
         return new Decision(WirelessBtRoute.CAR_BLUETOOTH, dongleUsable ? WirelessBtRoute.USB_DONGLE : null,
               "car Bluetooth usable", null, askPermission);
      }
      if (dongleUsable) {
         // A dongle that holds link keys, or the external Bluetooth being on, makes it the plan;
         // otherwise it is still the only way, but said so.
         String reason = input.dongleHasKeys || input.externalBtOn ? "dongle" : "dongle (no paired iPhone yet)";
         return new Decision(WirelessBtRoute.USB_DONGLE, null, reason, carSkip, askPermission);
      }
      return new Decision(WirelessBtRoute.CAR_BLUETOOTH, null, "no usable route", carSkip, false);
   }

   /** The planned route: the first route to try, an optional fallback, the reason, what was skipped, and
    *  whether to ask for permission first. */
   public static final class Decision {
      public final WirelessBtRoute first;
      public final WirelessBtRoute fallback;
      public final String reason;
      public final WirelessRoutePlan.Skip skipped;
      public final boolean askPermission;

      public Decision(WirelessBtRoute first, WirelessBtRoute fallback, String reason, WirelessRoutePlan.Skip skipped, boolean askPermission) {
         super();
         // Only first is null-checked; fallback, reason and skipped are stored as given, so a null
         // one shows as "null" in toString.
         Objects.requireNonNull(first, "first");
         this.first = first;
         this.fallback = fallback;
         this.reason = reason;
         this.skipped = skipped;
         this.askPermission = askPermission;
      }

      /** Default-arguments constructor: bit 8 of the mask drops {@code skipped}, bit 0x10 drops {@code askPermission}. */
      public Decision(WirelessBtRoute first, WirelessBtRoute fallback, String reason, WirelessRoutePlan.Skip skipped, boolean askPermission, int mask) {
         // Example: mask 0x18 gives skipped null and askPermission false whatever was passed; bits
         // below 8 have no effect here.
         this(first, fallback, reason, (mask & 8) != 0 ? null : skipped, (mask & 0x10) != 0 ? false : askPermission);
      }

      @Override
      public final boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof WirelessRoutePlan.Decision)) {
            return false;
         } else {
            WirelessRoutePlan.Decision decision = (WirelessRoutePlan.Decision) other;
            // Routes and skipped are compared by reference, while reason is compared by value with a
            // null-aware check.
            if (this.first != decision.first) {
               return false;
            } else if (this.fallback != decision.fallback) {
               return false;
            } else if (!Objects.equals(this.reason, decision.reason)) {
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
         WirelessRoutePlan.Skip skipped = this.skipped;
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

   /** Everything the route plan depends on. */
   public static final class Input {
      public final WirelessBtRoute remembered;
      public final CarBt car;
      public final DongleState dongle;
      public final boolean mayAskPermission;
      public final RouteTrigger trigger;
      public final boolean dongleHasKeys;
      public final boolean externalBtOn;
      public final boolean carHasPairedIphone;

      public Input(WirelessBtRoute remembered, CarBt car, DongleState dongle, boolean mayAskPermission, RouteTrigger trigger, boolean dongleHasKeys, boolean externalBtOn, boolean carHasPairedIphone) {
         super();
         // Only car, dongle and trigger are required; remembered may be null when no route has been
         // stored.
         Objects.requireNonNull(car, "car");
         Objects.requireNonNull(dongle, "dongle");
         Objects.requireNonNull(trigger, "trigger");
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
         } else if (!(other instanceof WirelessRoutePlan.Input)) {
            return false;
         } else {
            WirelessRoutePlan.Input input = (WirelessRoutePlan.Input) other;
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

   /**
    * Maps each enum constant's ordinal to a fixed case number starting at 1, so switches do not
    * depend on ordinal values.
    */
   public static abstract class WhenMappings {
      public static final int[] $EnumSwitchMapping$0;
      public static final int[] $EnumSwitchMapping$1;

      static {
         // Slots left unset stay 0, which matches no case.
         int[] carMapping = new int[CarBt.values().length];

         // A constant missing at run time raises NoSuchFieldError; catching it leaves that slot 0
         // instead of failing class setup.
         try {
            carMapping[CarBt.VENDOR.ordinal()] = 1;
         } catch (NoSuchFieldError ignored) {
         }

         try {
            carMapping[CarBt.NO_RFCOMM.ordinal()] = 2;
         } catch (NoSuchFieldError ignored) {
         }

         try {
            carMapping[CarBt.ABSENT.ordinal()] = 3;
         } catch (NoSuchFieldError ignored) {
         }

         try {
            carMapping[CarBt.USABLE.ordinal()] = 4;
         } catch (NoSuchFieldError ignored) {
         }

         try {
            carMapping[CarBt.OFF.ordinal()] = 5;
         } catch (NoSuchFieldError ignored) {
         }

         $EnumSwitchMapping$0 = carMapping;
         int[] routeMapping = new int[WirelessBtRoute.values().length];

         try {
            routeMapping[WirelessBtRoute.USB_DONGLE.ordinal()] = 1;
         } catch (NoSuchFieldError ignored) {
         }

         try {
            routeMapping[WirelessBtRoute.CAR_BLUETOOTH.ordinal()] = 2;
         } catch (NoSuchFieldError ignored) {
         }

         $EnumSwitchMapping$1 = routeMapping;
      }
   }
}
