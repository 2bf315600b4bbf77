package com.evvelin.xcertplay;

import androidx.startup.StartupException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.collections.EmptyMap;

/**
 * Per-stream state machine. Each touch event's phase and current fingers produce a Decision. State
 * carries over between calls, so one instance must see one touch stream's events in order.
 */
public final class CarPlayGestures {
    /**
     * Set on every accepted DOWN to now plus the hold time. decide never reads it back, so any
     * timeout has to be checked by the caller.
     */
    public long deadline;
    public CarPlayGestures$Finger edgeStart;
    public float startSpread;
    public float startX;
    public float startY;
    /**
     * True only when exactly three fingers entered the three-finger state. Any later pointer
     * change clears it, so the swipe can no longer fire.
     */
    public boolean threeTracking;
    public CarPlayGestures$Metrics metrics;
    public CarPlayGestures$State state = CarPlayGestures$State.IDLE;
    /** Startpositionen der Finger nach ID, sobald zwei Finger oben aufliegen. */
    public Object starts = EmptyMap.INSTANCE;

    public CarPlayGestures(CarPlayGestures$Metrics metrics) {
        this.metrics = metrics;
    }

    /**
     * DOWN always restarts the machine, whatever the prior state. A POINTER_DOWN that reaches
     * three or more fingers preempts every state except THREE and SWALLOW. All other events
     * dispatch on the current state.
     */
    public final CarPlayGestures$Decision decide(CarPlayGestures$Phase phase, ArrayList<CarPlayGestures$Finger> fingers, long now) {
        if (phase == CarPlayGestures$Phase.DOWN) {
            CarPlayGestures$Finger finger = (CarPlayGestures$Finger) CollectionsKt.firstOrNull(fingers);
            // A DOWN with an empty list is dropped and leaves the state unchanged.
            if (finger == null) {
                return new CarPlayGestures$Decision(CarPlayGestures$Action.DROP, null);
            }
            this.threeTracking = false;
            // The edge test runs before the top-zone test, so a finger inside both bands counts as
            // edge. A smaller y is nearer the top.
            if (finger.y <= this.metrics.edgePx) {
                this.state = CarPlayGestures$State.EDGE_HOLD;
                this.edgeStart = finger;
                // Randhaltezeit: 1500 ms
                this.deadline = now + 1500L;
                return new CarPlayGestures$Decision(CarPlayGestures$Action.HOLD, "top edge");
            }
            if (finger.y <= this.metrics.topZonePx) {
                this.state = CarPlayGestures$State.HOLD_BACK;
                this.edgeStart = finger;
                // Zurückhalten: 100 ms
                this.deadline = now + 100L;
                return new CarPlayGestures$Decision(CarPlayGestures$Action.HOLD, "top zone");
            }
            // A first touch below the top zone is forwarded unchanged until the last finger lifts.
            this.state = CarPlayGestures$State.PASS;
            return new CarPlayGestures$Decision(CarPlayGestures$Action.FORWARD, null);
        }
        // In THREE or SWALLOW this falls through to the state dispatch below, so later fingers are
        // dropped there.
        if (phase == CarPlayGestures$Phase.POINTER_DOWN && fingers.size() >= 3) {
            CarPlayGestures$State state = this.state;
            if (state != CarPlayGestures$State.THREE && state != CarPlayGestures$State.SWALLOW) {
                this.state = CarPlayGestures$State.THREE;
                // With four or more fingers the downward swipe is never tracked.
                this.threeTracking = fingers.size() == 3;
                float meanX;
                if (fingers.isEmpty()) {
                    meanX = 0.0f;
                } else {
                    float sumX = 0.0f;
                    Iterator<CarPlayGestures$Finger> it = fingers.iterator();
                    while (it.hasNext()) {
                        sumX += it.next().x;
                    }
                    meanX = sumX / fingers.size();
                }
                // Centroid at the moment the third finger lands, e.g. x of 100, 200, 300 gives
                // startX 200.
                this.startX = meanX;
                float meanY;
                if (fingers.isEmpty()) {
                    meanY = 0.0f;
                } else {
                    meanY = 0.0f;
                    Iterator<CarPlayGestures$Finger> it2 = fingers.iterator();
                    while (it2.hasNext()) {
                        meanY += it2.next().y;
                    }
                    meanY /= fingers.size();
                }
                this.startY = meanY;
                return new CarPlayGestures$Decision(CarPlayGestures$Action.RELEASE_CARPLAY, "three fingers");
            }
        }
        // UP and CANCEL both mean the stream has ended.
        boolean lifted = phase == CarPlayGestures$Phase.UP || phase == CarPlayGestures$Phase.CANCEL;
        switch (this.state) {
            // Events that arrive without a preceding DOWN are dropped.
            case IDLE:
                return new CarPlayGestures$Decision(CarPlayGestures$Action.DROP, null);
            // After a menu gesture, the rest of the stream is dropped until it ends.
            case SWALLOW:
                if (lifted) {
                    this.state = CarPlayGestures$State.IDLE;
                }
                return new CarPlayGestures$Decision(CarPlayGestures$Action.DROP, null);
            case PASS:
                if (lifted) {
                    this.state = CarPlayGestures$State.IDLE;
                }
                return new CarPlayGestures$Decision(CarPlayGestures$Action.FORWARD, null);
            case EDGE_HOLD:
            case HOLD_BACK:
                switch (phase) {
                    case DOWN:
                    case POINTER_UP:
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.HOLD, null);
                    // Only EDGE_HOLD leaves on movement. If the first finger's id is missing from
                    // the list, it counts as not moved.
                    case MOVE: {
                        // hat sich der erste Finger über den Slop hinaus bewegt?
                        boolean moved = false;
                        CarPlayGestures$Finger start = this.edgeStart;
                        if (start != null) {
                            CarPlayGestures$Finger current = null;
                            for (CarPlayGestures$Finger candidate : fingers) {
                                if (candidate.id == start.id) {
                                    current = candidate;
                                    break;
                                }
                            }
                            // Slop is tested per axis, not as a distance. With slop 10, moving 8
                            // in x and 8 in y is not movement (distance about 11.3).
                            if (current != null && (Math.abs(current.x - start.x) > this.metrics.slopPx
                                    || Math.abs(current.y - start.y) > this.metrics.slopPx)) {
                                moved = true;
                            }
                        }
                        // In HOLD_BACK movement is ignored. It ends only via a second finger, a
                        // lift or a cancel.
                        if (this.state == CarPlayGestures$State.EDGE_HOLD && moved) {
                            this.state = CarPlayGestures$State.PASS;
                            return new CarPlayGestures$Decision(CarPlayGestures$Action.FLUSH_AND_FORWARD, "edge drag");
                        }
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.HOLD, null);
                    }
                    case POINTER_DOWN: {
                        // Only exactly two fingers, both within the top zone, start the two-finger
                        // check. Anything else gives up the hold and forwards.
                        if (fingers.size() == 2) {
                            boolean allInTopZone = true;
                            for (CarPlayGestures$Finger finger : fingers) {
                                if (!(finger.y <= this.metrics.topZonePx)) {
                                    allInTopZone = false;
                                    break;
                                }
                            }
                            if (allInTopZone) {
                                this.state = CarPlayGestures$State.TWO_TOP;
                                // Start positions are keyed by pointer id so later MOVE events can
                                // match fingers regardless of list order.
                                int capacity = ExceptionsKt.mapCapacity(CollectionsKt__IterablesKt.collectionSizeOrDefault(10, fingers));
                                Map<Integer, CarPlayGestures$Finger> byId = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                                for (CarPlayGestures$Finger finger : fingers) {
                                    byId.put(finger.id, finger);
                                }
                                this.starts = byId;
                                // spread uses the first two list entries, so it depends on list
                                // order.
                                this.startSpread = spread(fingers);
                                float meanX;
                                if (fingers.isEmpty()) {
                                    meanX = 0.0f;
                                } else {
                                    float sum = 0.0f;
                                    Iterator<CarPlayGestures$Finger> it4 = fingers.iterator();
                                    while (it4.hasNext()) {
                                        sum += it4.next().x;
                                    }
                                    meanX = sum / fingers.size();
                                }
                                this.startX = meanX;
                                float meanY = 0.0f;
                                if (!fingers.isEmpty()) {
                                    Iterator<CarPlayGestures$Finger> it5 = fingers.iterator();
                                    while (it5.hasNext()) {
                                        meanY += it5.next().y;
                                    }
                                    meanY /= fingers.size();
                                }
                                this.startY = meanY;
                                return new CarPlayGestures$Decision(CarPlayGestures$Action.HOLD, "two fingers at the top");
                            }
                        }
                        this.state = CarPlayGestures$State.PASS;
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.FLUSH_AND_FORWARD, "second finger outside the top zone");
                    }
                    // A lift during a hold counts as a tap, and the held events go out.
                    case UP:
                        this.state = CarPlayGestures$State.IDLE;
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.FLUSH_AND_FORWARD, "tap");
                    case CANCEL:
                        this.state = CarPlayGestures$State.IDLE;
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.DROP, null);
                    default:
                        throw new StartupException(1);
                }
            case TWO_TOP:
                switch (phase) {
                    case CANCEL:
                        this.state = CarPlayGestures$State.IDLE;
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.DROP, null);
                    case POINTER_UP:
                        this.state = CarPlayGestures$State.PASS;
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.FLUSH_AND_FORWARD, "two-finger tap");
                    case DOWN:
                    // POINTER_DOWN reaches here only with fewer than three fingers, because three
                    // or more are taken by the check at the top.
                    case POINTER_DOWN:
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.HOLD, null);
                    case UP:
                        this.state = CarPlayGestures$State.IDLE;
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.FLUSH_AND_FORWARD, "two-finger tap");
                    case MOVE: {
                        // senkrechter Weg jedes Fingers seit dem Aufsetzen
                        ArrayList<Float> deltas = new ArrayList<>();
                        for (CarPlayGestures$Finger finger : fingers) {
                            // Fingers whose id was not among the two starting ones add no delta,
                            // so bothDown stays false.
                            CarPlayGestures$Finger start = (CarPlayGestures$Finger) ((Map) this.starts).get(finger.id);
                            Float delta = start != null ? Float.valueOf(finger.y - start.y) : null;
                            if (delta != null) {
                                deltas.add(delta);
                            }
                        }
                        // Both starting fingers must have moved down by at least 60% of swipePx.
                        // With swipePx 100, each needs at least 60.
                        boolean bothDown = false;
                        if (deltas.size() == 2) {
                            if (deltas.isEmpty()) {
                                bothDown = true;
                            } else {
                                Iterator<Float> it = deltas.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        bothDown = true;
                                        break;
                                    }
                                    if (!(((Number) it.next()).floatValue() >= this.metrics.swipePx * 0.6f)) {
                                        break;
                                    }
                                }
                            }
                        }
                        float meanX;
                        if (fingers.isEmpty()) {
                            meanX = 0.0f;
                        } else {
                            meanX = 0.0f;
                            Iterator<CarPlayGestures$Finger> it7 = fingers.iterator();
                            while (it7.hasNext()) {
                                meanX += it7.next().x;
                            }
                            meanX /= fingers.size();
                        }
                        float dx = Math.abs(meanX - this.startX);
                        float meanY;
                        if (fingers.isEmpty()) {
                            meanY = 0.0f;
                        } else {
                            meanY = 0.0f;
                            Iterator<CarPlayGestures$Finger> it8 = fingers.iterator();
                            while (it8.hasNext()) {
                                meanY += it8.next().y;
                            }
                            meanY /= fingers.size();
                        }
                        // Signed: positive means the centroid moved down (y grew).
                        float dy = meanY - this.startY;
                        // überwiegend senkrecht nach unten
                        if (bothDown && dy >= this.metrics.swipePx && dy >= 1.15f * dx) {
                            this.state = CarPlayGestures$State.SWALLOW;
                            return new CarPlayGestures$Decision(CarPlayGestures$Action.OPEN_MENU, "two fingers swiped down from the top");
                        }
                        // A pinch counts only while the fingers are not both moving down.
                        if (Math.abs(spread(fingers) - this.startSpread) > this.metrics.pinchPx && !bothDown) {
                            this.state = CarPlayGestures$State.PASS;
                            return new CarPlayGestures$Decision(CarPlayGestures$Action.FLUSH_AND_FORWARD, "pinch at the top");
                        }
                        // Upward motion always satisfies dy < 1.15·dx. So dx 0 with dy −100 and
                        // swipePx 100 gives up the hold.
                        if (Math.hypot(dx, dy) >= this.metrics.swipePx && dy < dx * 1.15f) {
                            this.state = CarPlayGestures$State.PASS;
                            return new CarPlayGestures$Decision(CarPlayGestures$Action.FLUSH_AND_FORWARD, "two fingers moved another way");
                        }
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.HOLD, null);
                    }
                    default:
                        throw new StartupException(1);
                }
            // Everything is dropped here. A further finger landing or lifting stops tracking for
            // good.
            case THREE:
                switch (phase) {
                    case POINTER_DOWN:
                    case POINTER_UP:
                        this.threeTracking = false;
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.DROP, null);
                    case UP:
                    case CANCEL:
                        this.state = CarPlayGestures$State.IDLE;
                        this.threeTracking = false;
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.DROP, null);
                    default:
                        if (this.threeTracking && fingers.size() == 3) {
                            float meanX;
                            if (fingers.isEmpty()) {
                                meanX = 0.0f;
                            } else {
                                float sumX = 0.0f;
                                Iterator<CarPlayGestures$Finger> it = fingers.iterator();
                                while (it.hasNext()) {
                                    sumX += it.next().x;
                                }
                                meanX = sumX / fingers.size();
                            }
                            float dx = Math.abs(meanX - this.startX);
                            float meanY;
                            if (fingers.isEmpty()) {
                                meanY = 0.0f;
                            } else {
                                meanY = 0.0f;
                                Iterator<CarPlayGestures$Finger> it9 = fingers.iterator();
                                while (it9.hasNext()) {
                                    meanY += it9.next().y;
                                }
                                meanY /= fingers.size();
                            }
                            float dy = meanY - this.startY;
                            // With threeFingerSwipePx 150 and dx 40, dy must be at least 150 and
                            // at least 46.
                            if (dy >= this.metrics.threeFingerSwipePx && dy >= dx * 1.15f) {
                                this.state = CarPlayGestures$State.SWALLOW;
                                this.threeTracking = false;
                                return new CarPlayGestures$Decision(CarPlayGestures$Action.OPEN_MENU, "three-finger swipe");
                            }
                        }
                        // Moves that do not complete the swipe are dropped, not forwarded.
                        return new CarPlayGestures$Decision(CarPlayGestures$Action.DROP, null);
                }
            default:
                throw new StartupException(1);
        }
    }

    /** Abstand der ersten beiden Finger. */
    public static final float spread(ArrayList fingers) {
        // Fewer than two fingers give 0. (0,0) and (30,40) give 50.
        if (fingers.size() < 2) {
            return 0.0f;
        }
        return (float) Math.hypot(((CarPlayGestures$Finger) fingers.get(0)).x - ((CarPlayGestures$Finger) fingers.get(1)).x, ((CarPlayGestures$Finger) fingers.get(0)).y - ((CarPlayGestures$Finger) fingers.get(1)).y);
    }
}
