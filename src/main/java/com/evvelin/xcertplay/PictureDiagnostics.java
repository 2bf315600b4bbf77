/*
 * Builds one-line diagnostic log entries describing whether a host activity's video output has
 * produced a picture, and appends them to that activity's log. record and event capture the
 * process id and elapsed realtime, then describe gathers fields from the activity, its media
 * sink's picture counters and its first-frame watch. Controllers get small sequential numbers, and
 * at each watch-start event the current controller number and generation are saved per activity.
 * Later entries use that saved state to report whether the running watch belongs to the current
 * controller and generation. describe is synchronized because both weak maps and the counter are
 * shared static state.
 */
package com.evvelin.xcertplay;

import android.os.SystemClock;

import com.evvelin.xcertplay.media.AndroidMediaSink;
import com.evvelin.xcertplay.media.FirstPictureCounters;
import com.evvelin.xcertplay.orchestration.CarPlayController;
import com.evvelin.xcertplay.orchestration.FirstFrameWatch;

import java.util.WeakHashMap;

public final class PictureDiagnostics {
    /**
     * Weak keys let discarded controllers be collected; numbers start at 1 and are never reused,
     * so 0 is free to mean no controller.
     */
    private static final WeakHashMap<CarPlayController, Long> controllers = new WeakHashMap<>();
    private static long nextController;
    private static final WeakHashMap<CarPlayHostActivity, WatchOwner> watches = new WeakHashMap<>();

    private PictureDiagnostics() {
    }

    /**
     * Numbers are assigned on first sight, so the first controller seen gets 1 and the next
     * distinct one gets 2; a null controller yields 0 without touching the map.
     */
    private static long controllerNumber(CarPlayController carPlayController) {
        if (carPlayController == null) {
            return 0L;
        }
        Long l = controllers.get(carPlayController);
        if (l == null) {
            nextController++;
            l = Long.valueOf(nextController);
            controllers.put(carPlayController, l);
        }
        return l.longValue();
    }

    /**
     * Any page name outside this fixed set is logged as "other" by describe.
     */
    private static boolean knownPage(String page) {
        return "home".equals(page) || "settings".equals(page) || "pair-iphone".equals(page) || "wireless-recovery".equals(page) || "reconnect".equals(page);
    }

    /**
     * Logs only when the activity was started behind home; otherwise creation leaves no entry.
     */
    public static void created(CarPlayHostActivity activity) {
        if (activity.startedBehindHome) {
            record(activity, "home-intent", "activity-created-behind");
        }
    }

    static synchronized String describe(CarPlayHostActivity activity, String event, String trigger, int pid, long elapsedMs) {
        long controllerNumber = controllerNumber(activity.controller);
        FirstFrameWatch.State firstFrameWatch = activity.firstFrameWatch;
        // The ownership snapshot is taken only on watch-start, and later events compare against
        // it.
        if ("watch-start".equals(event) && firstFrameWatch != null) {
            watches.put(activity, new WatchOwner(firstFrameWatch.getAttemptSinceElapsed(), controllerNumber, activity.restartGeneration));
        }
        StringBuilder sb = new StringBuilder("picture evidence event=");
        sb.append(event);
        sb.append(" pid=");
        sb.append(pid);
        sb.append(" elapsedMs=");
        sb.append(elapsedMs);
        sb.append(" controller=");
        sb.append(controllerNumber);
        sb.append(" generation=");
        sb.append(activity.restartGeneration);
        sb.append(" front=");
        sb.append(activity.inFront);
        sb.append(" visible=");
        sb.append(activity.pageVisible);
        CarPlayHostActivity.DisplaySize displaySize = activity.activeDisplaySize;
        if (displaySize != null) {
            sb.append(" display=");
            sb.append(displaySize.width);
            sb.append('x');
            sb.append(displaySize.height);
        }
        AndroidMediaSink androidMediaSink = activity.sink;
        FirstPictureCounters firstPictureCounters = androidMediaSink == null ? null : androidMediaSink.mainPicture;
        if (firstPictureCounters == null) {
            sb.append(" output=unavailable");
        } else {
            sb.append(" outputBytes=");
            sb.append(firstPictureCounters.bytes.get());
            sb.append(" decoded=");
            sb.append(firstPictureCounters.decoded);
            sb.append(" rendered=");
            sb.append(firstPictureCounters.rendered);
            sb.append(" outputSurface=");
            sb.append(firstPictureCounters.hasSurface);
        }
        if (firstFrameWatch == null) {
            sb.append(" watch=none");
        } else {
            WatchOwner watchOwner = watches.get(activity);
            sb.append(" watchStartedMs=");
            sb.append(firstFrameWatch.getAttemptSinceElapsed());
            sb.append(" stage=");
            sb.append(firstFrameWatch.getSubStep());
            sb.append(" bytes=");
            sb.append(firstFrameWatch.getBytes());
            sb.append(" surface=");
            sb.append(firstFrameWatch.getHasSurface());
            // The saved owner counts only if its start time equals the watch's current start, so a
            // watch restarted without a watch-start event reports unknown.
            if (watchOwner == null || watchOwner.started != firstFrameWatch.getAttemptSinceElapsed()) {
                sb.append(" watchMatches=unknown");
            } else {
                sb.append(" watchController=");
                sb.append(watchOwner.controller);
                sb.append(" watchGeneration=");
                sb.append(watchOwner.generation);
                // Controller 0 means the activity had no controller when the watch started, so no
                // match can be judged.
                if (watchOwner.controller == 0) {
                    sb.append(" watchMatches=unknown");
                } else {
                    sb.append(" watchMatches=");
                    // For example, an owner saved with controller 2 and generation 3 prints false
                    // once the activity moves to generation 4 under controller 2.
                    sb.append(watchOwner.controller == controllerNumber && watchOwner.generation == activity.restartGeneration);
                }
            }
        }
        if (trigger != null) {
            if ("home-page".equals(event) && !knownPage(trigger)) {
                trigger = "other";
            }
            // Restart triggers are reduced by prefix to three fixed labels; any text beginning
            // "Display changed " becomes display-size-change.
            if ("restart".equals(event)) {
                if (trigger.startsWith("Display changed ")) {
                    trigger = "display-size-change";
                } else if (trigger.startsWith("first picture:")) {
                    trigger = "first-picture";
                } else {
                    trigger = "other";
                }
            }
            sb.append(" trigger=");
            sb.append(trigger);
        }
        return sb.toString();
    }

    /**
     * Passes no trigger, so the entry has no trigger field.
     */
    public static void event(CarPlayHostActivity activity, String event) {
        record(activity, event, null);
    }

    public static void record(CarPlayHostActivity activity, String event, String trigger) {
        // elapsedRealtime counts from boot and is unaffected by wall-clock changes, so elapsedMs
        // values compare across entries.
        int pid = android.os.Process.myPid();
        activity.appendLog(describe(activity, event, trigger, pid, SystemClock.elapsedRealtime()));
    }

    /**
     * Records which controller and generation were current when a watch started, tagged with that
     * watch's start time.
     */
    private static class WatchOwner {
        final long controller;
        final int generation;
        final long started;

        WatchOwner(long started, long controller, int generation) {
            this.started = started;
            this.controller = controller;
            this.generation = generation;
        }
    }
}
