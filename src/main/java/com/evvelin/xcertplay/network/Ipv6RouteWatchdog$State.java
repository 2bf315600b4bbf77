package com.evvelin.xcertplay.network;

/**
 * WATCHING after OK or a repair, LOST on the first missing route, REPAIR_FAILED after a failed
 * repair. Nothing here leaves STOPPED.
 */
public enum Ipv6RouteWatchdog$State {
      WATCHING,
      LOST,
      REPAIR_FAILED,
      STOPPED;
   }
