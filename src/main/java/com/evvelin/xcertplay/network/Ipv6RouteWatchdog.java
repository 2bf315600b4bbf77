/*
 * Polls a supplied IPv6 check on a single daemon thread, and when the report shows a missing route
 * it runs a supplied repair with increasing backoff, remembering the path that last worked. Each
 * tick runs under tickLock, so failures, nextRepairAt and the repair sequence are handled by one
 * tick at a time. The volatile state lets stop() interrupt a tick's flow between callbacks. Each
 * phase change is mirrored into the shared Ipv6RouteKeeperStatus snapshot and logged through the
 * supplied callback.
 */
package com.evvelin.xcertplay.network;

import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import java.util.Objects;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

public final class Ipv6RouteWatchdog {
   public final String interfaceName;
   public final Function0<HotspotIpv6Check.Report> check;
   public final Function2<? super HotspotIpv6Check.Report, ? super Ipv6RouteRepair.Via, HotspotIpv6Check.Repair> repair;
   public final Function1<? super String, Unit> log;
   public final Function0<Long> clock;
   /**
    * Volatile so that stop() on another thread is seen by a tick in progress, which re-checks it
    * after each blocking callback.
    */
   public volatile Ipv6RouteWatchdog.State state;
   /**
    * Passed to the repair as a hint; it is null until a path is known and is never NONE.
    */
   public volatile Ipv6RouteRepair.Via lastGood;
   /**
    * Serializes ticks with the STOPPED status write in stop() and guards failures and
    * nextRepairAt.
    */
   public final Object tickLock;
   // Delay before the next repair attempt, indexed by consecutive failures.
   public static final long[] BACKOFF_MILLIS;
   /**
    * Consecutive failed repair rounds since the route was last OK; it indexes the backoff table.
    */
   public int failures;
   /**
    * Clock time before which missing-route ticks skip repair; 0 means repair on the next such
    * tick.
    */
   public long nextRepairAt;
   public ScheduledExecutorService executor;

   /** Checks at once, then every BACKOFF_MILLIS[0] on its own thread until stop(); once only. */
   public final synchronized void start() {
      if (this.executor != null || this.state == Ipv6RouteWatchdog.State.STOPPED) {
         return;
      }
      Ipv6RouteKeeperStatus.INSTANCE.arming(this.interfaceName);
      // Daemon thread, so a running watchdog does not keep the process alive.
      this.executor = Executors.newSingleThreadScheduledExecutor(task -> {
         Thread thread = new Thread(task, "xcertplay-ipv6-watchdog");
         thread.setDaemon(true);
         return thread;
      });
      // With a fixed delay, the interval counts from the end of the previous tick, so a slow check
      // or repair pushes later ticks back.
      this.executor.scheduleWithFixedDelay(() -> {
         synchronized (this.tickLock) {
            this.tickLocked();
         }
      }, 0L, BACKOFF_MILLIS[0], TimeUnit.MILLISECONDS);
   }

   public final synchronized void stop() {
      // Set before taking tickLock so that a tick in the middle of a check sees STOPPED and
      // returns without touching the status.
      this.state = Ipv6RouteWatchdog.State.STOPPED;
      ExecutorService executor = this.executor;
      if (executor != null) {
         executor.shutdownNow();
      }

      this.executor = null;
      // Taken after shutdownNow so that a tick already running finishes first, which makes the
      // STOPPED snapshot the last write.
      synchronized (this.tickLock) {
         Ipv6RouteKeeperStatus.INSTANCE.update(it -> new Ipv6RouteKeeperStatus.Snapshot(Ipv6RouteKeeperStatus.Phase.STOPPED, it.interfaceName, it.lastGoodVia, it.lastRepairElapsed, it.lastFailure));
      }
   }

   public final void tickLocked() {
      if (this.state != Ipv6RouteWatchdog.State.STOPPED) {
         HotspotIpv6Check.Report report;
         try {
            report = this.check.invoke();
         } catch (Throwable e) {
            // A throwing check gives no report, and the tick does nothing this round.
            report = null;
         }

         if (report != null) {
            if (this.state == Ipv6RouteWatchdog.State.STOPPED) {
               return;
            }

            long nowMillis;
            switch (report.result) {
               case OK:
                  // The constructor starts in WATCHING, so a healthy first tick logs nothing; this
                  // message is only for recovery from LOST or REPAIR_FAILED.
                  if (this.state != Ipv6RouteWatchdog.State.WATCHING) {
                     this.log.invoke("wireless IPv6 watchdog: route is back on " + this.interfaceName);
                  }

                  this.state = Ipv6RouteWatchdog.State.WATCHING;
                  this.failures = 0;
                  this.nextRepairAt = 0L;
                  Ipv6RouteKeeperStatus status = Ipv6RouteKeeperStatus.INSTANCE;
                  String interfaceName = this.interfaceName;
                  Ipv6RouteRepair.Via pathToResolve = this.lastGood;
                  // With a known path, the snapshot records it and refreshes the repair time on
                  // every healthy tick; otherwise both keep their earlier values.
                  status.update(it -> new Ipv6RouteKeeperStatus.Snapshot(Ipv6RouteKeeperStatus.Phase.HOLDING, interfaceName, pathToResolve != null && pathToResolve != Ipv6RouteRepair.Via.NONE ? pathToResolve : it.lastGoodVia, pathToResolve != null && pathToResolve != Ipv6RouteRepair.Via.NONE ? Long.valueOf(Ipv6RouteKeeperStatus.now()) : it.lastRepairElapsed, it.lastFailure));
                  break;
               case MISSING_ROUTE:
                  // The loss is logged only on the first missing tick after a healthy one; later
                  // missing ticks stay LOST or REPAIR_FAILED.
                  if (this.state == Ipv6RouteWatchdog.State.WATCHING) {
                     this.log.invoke("wireless IPv6 watchdog: route lost on " + this.interfaceName + " (" + report + ")");
                     this.state = Ipv6RouteWatchdog.State.LOST;
                  }

                  nowMillis = ((Number)this.clock.invoke()).longValue();
                  // Example: with the clock at 100000 and nextRepairAt at 105000, repair is
                  // skipped and the tick returns without a status update.
                  if (nowMillis >= this.nextRepairAt) {
                     String iface = this.interfaceName;
                     Ipv6RouteKeeperStatus.INSTANCE.update(it -> new Ipv6RouteKeeperStatus.Snapshot(Ipv6RouteKeeperStatus.Phase.REPAIRING, iface, it.lastGoodVia, it.lastRepairElapsed, it.lastFailure));
                     HotspotIpv6Check.Repair repair;
                     try {
                        repair = this.repair.invoke(report, this.lastGood);
                     } catch (Throwable e) {
                        repair = null;
                     }

                     if (this.state == Ipv6RouteWatchdog.State.STOPPED) {
                        return;
                     }

                     if ((repair != null ? repair.report.result : null) == HotspotIpv6Check.Result.OK) {
                        Ipv6RouteRepair.Via via = repair.attempt.via;
                        // An OK result credited to NONE falls through and counts as a failure,
                        // because there is no path to remember.
                        if (via != Ipv6RouteRepair.Via.NONE) {
                           this.lastGood = via;
                           this.log.invoke("wireless IPv6 watchdog: repaired via " + repair.attempt.via.getKey() + " on " + this.interfaceName);
                           this.state = Ipv6RouteWatchdog.State.WATCHING;
                           this.failures = 0;
                           this.nextRepairAt = 0L;
                           String name = this.interfaceName;
                           Ipv6RouteKeeperStatus.INSTANCE.update(it -> new Ipv6RouteKeeperStatus.Snapshot(Ipv6RouteKeeperStatus.Phase.HOLDING, name, via, Long.valueOf(Ipv6RouteKeeperStatus.now()), it.lastFailure));
                           return;
                        }
                     }

                     int attempt = this.failures++;
                     // Tried repairs wait 5000, 15000, 30000 and then 60000 ms for each further
                     // failure, because coerceIn clamps the index at 3; a null result or an
                     // untried attempt waits 60000 ms straight away. Example: a first tried
                     // failure at 100000 sets nextRepairAt to 105000.
                     this.nextRepairAt = nowMillis + (repair != null && repair.attempt.tried ? BACKOFF_MILLIS[RangesKt.coerceIn(attempt, 0, 3)] : BACKOFF_MILLIS[3]);
                     // Logs once per run of failures; repeated failures only refresh the FAILED
                     // snapshot.
                     if (this.state != Ipv6RouteWatchdog.State.REPAIR_FAILED) {
                        this.log.invoke("wireless IPv6 watchdog: repair failed on " + this.interfaceName + " " + String.valueOf(repair != null ? (Object)repair.attempt : "(nothing to run)"));
                        this.state = Ipv6RouteWatchdog.State.REPAIR_FAILED;
                     }

                     String detailText = repair != null ? String.valueOf(repair.attempt) : null;
                     if (detailText == null) {
                        detailText = "nothing-to-run";
                     }

                     final String details = detailText;
                     Ipv6RouteKeeperStatus.INSTANCE.update(it -> new Ipv6RouteKeeperStatus.Snapshot(Ipv6RouteKeeperStatus.Phase.FAILED, iface, it.lastGoodVia, it.lastRepairElapsed, details));
                     break;
                  }

                  return;
               // Other results leave the state, the backoff and the status unchanged.
               default:
                  break;
            }

         }
      }
   }

   static {
      // Entry 0 also serves as the polling interval set in start().
      long[] backoffMillis = new long[]{5000L, 15000L, 30000L, 60000L};
      BACKOFF_MILLIS = backoffMillis;
   }

   public Ipv6RouteWatchdog(String interfaceName, Function0<HotspotIpv6Check.Report> check, Function2<? super HotspotIpv6Check.Report, ? super Ipv6RouteRepair.Via, HotspotIpv6Check.Repair> repair, Function1<? super String, Unit> log, Ipv6RouteRepair.Via initialGood) {
      super();
      this.interfaceName = interfaceName;
      this.check = check;
      this.repair = repair;
      this.log = log;
      // Elapsed realtime does not jump with wall-clock changes, so backoff deadlines stay
      // consistent.
      this.clock = () -> SystemClock.elapsedRealtime();
      this.state = Ipv6RouteWatchdog.State.WATCHING;
      // NONE is treated as no known path.
      this.lastGood = initialGood != null && initialGood != Ipv6RouteRepair.Via.NONE ? initialGood : null;
      this.tickLock = new Object();
   }

    public enum State {
          WATCHING,
          LOST,
          REPAIR_FAILED,
          STOPPED;
       }
}
