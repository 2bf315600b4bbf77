/*
 * Holds one process-wide Snapshot of the route keeper's phase, interface, last working repair
 * path, last repair time and last failure text. It also persists the last working path in shared
 * preferences so it outlives the process. Writers go through update(), which swaps in a whole new
 * immutable snapshot under the INSTANCE lock, so readers of the volatile field see one complete
 * set of values.
 */
package com.evvelin.xcertplay.network;

import android.content.Context;
import android.os.SystemClock;

import java.util.Iterator;

import java.util.Objects;
import kotlin.jvm.functions.Function1;

public final class Ipv6RouteKeeperStatus {
   public static final Ipv6RouteKeeperStatus INSTANCE;
   /**
    * Starts IDLE with all other fields null; it can be read without locking because each Snapshot
    * is immutable.
    */
   public static volatile Ipv6RouteKeeperStatus.Snapshot snapshot;

   /**
    * Returns the stored path whose key matches the saved string, or null when nothing is saved, no
    * entry matches, the match is NONE, or any step throws.
    */
   public static Ipv6RouteRepair.Via loadLastGoodPath(Context context) {
      Ipv6RouteRepair.Via found;
      try {
         String key = context.getApplicationContext().getSharedPreferences("xcertplay_route_keeper", 0).getString("last_good_via", (String)null);
         found = null;
         if (key != null) {
            // Look up the stored key among the known repair paths.
            Iterator iterator = ((Iterable)Ipv6RouteRepair.Via.getEntries()).iterator();

            while(iterator.hasNext()) {
               Ipv6RouteRepair.Via element = (Ipv6RouteRepair.Via)iterator.next();
               if (Objects.equals(element.getKey(), key)) {
                  found = element;
                  break;
               }
            }
         }
      } catch (Throwable e) {
         found = null;
      }

      return found != null && found != Ipv6RouteRepair.Via.NONE ? found : null;
   }

   /**
    * Writes the path's key asynchronously through apply(); NONE is never stored, so it cannot
    * overwrite a useful earlier path.
    */
   public static void saveLastGoodPath(Context context, Ipv6RouteRepair.Via via) {
      Objects.requireNonNull(context);
      Objects.requireNonNull(via);
      if (via != Ipv6RouteRepair.Via.NONE) {
         try {
            context.getApplicationContext().getSharedPreferences("xcertplay_route_keeper", 0).edit().putString("last_good_via", via.getKey()).apply();
         } catch (Throwable e) {
            // Persisting the path is best effort.
         }
      }
   }

   static {
      INSTANCE = new Ipv6RouteKeeperStatus();
      snapshot = new Ipv6RouteKeeperStatus.Snapshot(Ipv6RouteKeeperStatus.Phase.IDLE, (String)null, (Ipv6RouteRepair.Via)null, (Long)null, (String)null);
   }

   /**
    * Elapsed-realtime milliseconds for status timestamps, falling back to 0 if the call throws.
    */
   public static long now() {
      long elapsed;
      try {
         elapsed = SystemClock.elapsedRealtime();
      } catch (Throwable e) {
         elapsed = 0L;
      }

      return elapsed;
   }

   /**
    * Marks the keeper as arming on the given interface while carrying over the previous path,
    * repair time and failure text.
    */
   public final void arming(String interfaceName) {
      update(it -> new Ipv6RouteKeeperStatus.Snapshot(Ipv6RouteKeeperStatus.Phase.ARMING, interfaceName, it.lastGoodVia, it.lastRepairElapsed, it.lastFailure));
   }

   /**
    * Read-modify-write of the snapshot; because the transform receives the snapshot it replaces,
    * holding this lock keeps concurrent updates from losing each other's changes.
    */
   public final void update(Function1<? super Ipv6RouteKeeperStatus.Snapshot, Ipv6RouteKeeperStatus.Snapshot> transform) {
      synchronized(this) {
         snapshot = (Ipv6RouteKeeperStatus.Snapshot)transform.invoke(snapshot);
      }
   }

    public enum Phase {
       IDLE,
       ARMING,
       HOLDING,
       REPAIRING,
       FAILED,
       STOPPED;
    }

    public static final class Snapshot {
          public final Ipv6RouteKeeperStatus.Phase phase;
          public final String interfaceName;
          public final Ipv6RouteRepair.Via lastGoodVia;
          public final Long lastRepairElapsed;
          public final String lastFailure;

          public Snapshot(Ipv6RouteKeeperStatus.Phase phase, String interfaceName, Ipv6RouteRepair.Via lastGoodVia, Long lastRepairElapsed, String lastFailure) {
             super();
             // Only the phase is required; the other four fields may be null.
             Objects.requireNonNull(phase);
             this.phase = phase;
             this.interfaceName = interfaceName;
             this.lastGoodVia = lastGoodVia;
             this.lastRepairElapsed = lastRepairElapsed;
             this.lastFailure = lastFailure;
          }
       }
}
