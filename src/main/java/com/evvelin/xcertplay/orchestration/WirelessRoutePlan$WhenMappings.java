package com.evvelin.xcertplay.orchestration;

/**
 * Maps each enum constant's ordinal to a fixed case number starting at 1, so switches do not
 * depend on ordinal values.
 */
public abstract class WirelessRoutePlan$WhenMappings {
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
