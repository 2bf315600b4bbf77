package com.evvelin.xcertplay.network;

/**
 * Published phase. The watchdog moves it to REPAIRING, HOLDING, FAILED or STOPPED.
 */
public enum Ipv6RouteKeeperStatus$Phase {
   IDLE,
   ARMING,
   HOLDING,
   REPAIRING,
   FAILED,
   STOPPED;
}
