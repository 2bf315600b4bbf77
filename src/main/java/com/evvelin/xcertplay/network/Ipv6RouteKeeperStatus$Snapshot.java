package com.evvelin.xcertplay.network;

import kotlin.ExceptionsKt;

/**
 * Immutable status record. Each update builds a new one and copies unchanged fields from the
 * previous snapshot. Only phase must be non-null. lastRepairElapsed uses the time-since-boot
 * clock.
 */
public final class Ipv6RouteKeeperStatus$Snapshot {
      public final Ipv6RouteKeeperStatus$Phase phase;
      public final String interfaceName;
      public final Ipv6RouteRepair$Via lastGoodVia;
      public final Long lastRepairElapsed;
      public final String lastFailure;

      public Ipv6RouteKeeperStatus$Snapshot(Ipv6RouteKeeperStatus$Phase phase, String interfaceName, Ipv6RouteRepair$Via lastGoodVia, Long lastRepairElapsed, String lastFailure) {
         super();
         ExceptionsKt.checkNotNullParameter("phase", phase);
         this.phase = phase;
         this.interfaceName = interfaceName;
         this.lastGoodVia = lastGoodVia;
         this.lastRepairElapsed = lastRepairElapsed;
         this.lastFailure = lastFailure;
      }
   }
