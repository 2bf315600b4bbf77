/*
 * Classifies a stream of touch events into one routing decision per event, telling the caller
 * whether to forward, hold back, flush, drop, release CarPlay or open a menu. The caller passes
 * each event's phase, the list of fingers currently down and a timestamp to decide. The instance
 * keeps its state, start positions and centroid between calls, so the events of one gesture must
 * reach the same instance in order. In IDLE, only a DOWN or a POINTER_DOWN with three or more
 * fingers starts a new sequence. Metrics supplies the pixel thresholds, and Decision carries the
 * result with an optional reason.
 */
package com.evvelin.xcertplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public final class CarPlayGestures {
    /**
     * Set to now plus 1500 or 100 when a DOWN enters EDGE_HOLD or HOLD_BACK, in whatever time unit
     * the caller passes as now.
     */
    public long deadline;
    /**
     * The first finger of a held touch. MOVE looks up the finger with the same id and compares it
     * with this position to measure drift beyond slopPx.
     */
    public Finger edgeStart;
    /**
     * Distance between the first two fingers when TWO_TOP was entered. Each MOVE compares against
     * it to detect a pinch.
     */
    public float startSpread;
    /**
     * startX and startY hold the centroid of the fingers when TWO_TOP or THREE was entered, and
     * later moves measure their displacement from it.
     */
    public float startX;
    public float startY;
    /**
     * True only while exactly three fingers have stayed down since THREE began. Any further
     * POINTER_DOWN or POINTER_UP clears it, so a swipe can no longer open the menu.
     */
    public boolean threeTracking;
    public Metrics metrics;
    /**
     * Every state other than IDLE returns to IDLE on UP or CANCEL.
     */
    public State state = State.IDLE;
    /** Startpositionen der Finger nach ID, sobald zwei Finger oben aufliegen. */
    public Object starts = Collections.emptyMap();

    public CarPlayGestures(Metrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Called once per touch event. A DOWN is handled first and always restarts the sequence. Next,
     * three or more fingers take over whatever state is active. Only after that does the current
     * state decide.
     */
    public final Decision decide(Phase phase, ArrayList<Finger> fingers, long now) {
        if (phase == Phase.DOWN) {
            // Only the first list entry matters for DOWN. An empty list is dropped and leaves the
            // state unchanged.
            Finger finger = (Finger) CollectionsKt.firstOrNull(fingers);
            if (finger == null) {
                return new Decision(Action.DROP, null);
            }
            // Cleared here so a flag left over from an earlier three-finger gesture can't carry
            // into the new sequence.
            this.threeTracking = false;
            // The edge test runs before the zone test, so a finger within edgePx gets the 1500
            // hold even when it also lies within topZonePx.
            if (finger.y <= this.metrics.edgePx) {
                this.state = State.EDGE_HOLD;
                this.edgeStart = finger;
                // Randhaltezeit: 1500 ms
                this.deadline = now + 1500L;
                return new Decision(Action.HOLD, "top edge");
            }
            if (finger.y <= this.metrics.topZonePx) {
                this.state = State.HOLD_BACK;
                this.edgeStart = finger;
                // Zurückhalten: 100 ms
                this.deadline = now + 100L;
                return new Decision(Action.HOLD, "top zone");
            }
            // A touch below the top zone is forwarded at once, along with every later event until
            // the lift.
            this.state = State.PASS;
            return new Decision(Action.FORWARD, null);
        }
        // Entered from any state except THREE and SWALLOW, including PASS or a hold, so a third
        // finger takes over. Inside THREE, a POINTER_DOWN falls through to the state switch and
        // ends tracking instead.
        if (phase == Phase.POINTER_DOWN && fingers.size() >= 3) {
            State state = this.state;
            if (state != State.THREE && state != State.SWALLOW) {
                this.state = State.THREE;
                // Tracking starts only with exactly three fingers. Four fingers arriving together
                // are released but can never trigger the swipe.
                this.threeTracking = fingers.size() == 3;
                float meanX;
                if (fingers.isEmpty()) {
                    meanX = 0.0f;
                } else {
                    float sumX = 0.0f;
                    Iterator<Finger> it = fingers.iterator();
                    while (it.hasNext()) {
                        sumX += it.next().x;
                    }
                    meanX = sumX / fingers.size();
                }
                this.startX = meanX;
                float meanY;
                if (fingers.isEmpty()) {
                    meanY = 0.0f;
                } else {
                    meanY = 0.0f;
                    Iterator<Finger> it2 = fingers.iterator();
                    while (it2.hasNext()) {
                        meanY += it2.next().y;
                    }
                    meanY /= fingers.size();
                }
                this.startY = meanY;
                return new Decision(Action.RELEASE_CARPLAY, "three fingers");
            }
        }
        boolean lifted = phase == Phase.UP || phase == Phase.CANCEL;
        switch (this.state) {
            // Events arriving in IDLE without a DOWN first, such as a move after a CANCEL, are
            // dropped.
            case IDLE:
                return new Decision(Action.DROP, null);
            // After the menu opens, the rest of the gesture is swallowed until UP or CANCEL. A
            // POINTER_UP alone doesn't end it.
            case SWALLOW:
                if (lifted) {
                    this.state = State.IDLE;
                }
                return new Decision(Action.DROP, null);
            case PASS:
                if (lifted) {
                    this.state = State.IDLE;
                }
                return new Decision(Action.FORWARD, null);
            case EDGE_HOLD:
            case HOLD_BACK:
                switch (phase) {
                    case DOWN:
                    case POINTER_UP:
                        return new Decision(Action.HOLD, null);
                    case MOVE: {
                        // hat sich der erste Finger über den Slop hinaus bewegt?
                        boolean moved = false;
                        // The finger is matched by id because list order can change between
                        // events. If that finger is no longer in the list, moved stays false.
                        Finger start = this.edgeStart;
                        if (start != null) {
                            Finger current = null;
                            for (Finger candidate : fingers) {
                                if (candidate.id == start.id) {
                                    current = candidate;
                                    break;
                                }
                            }
                            // Drift beyond slopPx on either axis counts. For example, with slopPx
                            // 10 a drift of (4, 12) is a move.
                            if (current != null && (Math.abs(current.x - start.x) > this.metrics.slopPx
                                    || Math.abs(current.y - start.y) > this.metrics.slopPx)) {
                                moved = true;
                            }
                        }
                        // Only the edge hold turns a drag into forwarding. In HOLD_BACK a moving
                        // finger keeps being held.
                        if (this.state == State.EDGE_HOLD && moved) {
                            this.state = State.PASS;
                            return new Decision(Action.FLUSH_AND_FORWARD, "edge drag");
                        }
                        return new Decision(Action.HOLD, null);
                    }
                    case POINTER_DOWN: {
                        // Reached only with fewer than three fingers, since three or more were
                        // taken by the check near the top of the method.
                        if (fingers.size() == 2) {
                            boolean allInTopZone = true;
                            for (Finger finger : fingers) {
                                if (!(finger.y <= this.metrics.topZonePx)) {
                                    allInTopZone = false;
                                    break;
                                }
                            }
                            if (allInTopZone) {
                                this.state = State.TWO_TOP;
                                // Keyed by id so that MOVE can find each finger's start position
                                // whatever the list order.
                                Map<Integer, Finger> byId = new LinkedHashMap<>();
                                for (Finger finger : fingers) {
                                    byId.put(finger.id, finger);
                                }
                                this.starts = byId;
                                this.startSpread = spread(fingers);
                                float meanX;
                                if (fingers.isEmpty()) {
                                    meanX = 0.0f;
                                } else {
                                    float sum = 0.0f;
                                    Iterator<Finger> it4 = fingers.iterator();
                                    while (it4.hasNext()) {
                                        sum += it4.next().x;
                                    }
                                    meanX = sum / fingers.size();
                                }
                                this.startX = meanX;
                                float meanY = 0.0f;
                                if (!fingers.isEmpty()) {
                                    Iterator<Finger> it5 = fingers.iterator();
                                    while (it5.hasNext()) {
                                        meanY += it5.next().y;
                                    }
                                    meanY /= fingers.size();
                                }
                                this.startY = meanY;
                                return new Decision(Action.HOLD, "two fingers at the top");
                            }
                        }
                        // A second finger outside the top zone ends the hold, and the held events
                        // are flushed ahead of forwarding.
                        this.state = State.PASS;
                        return new Decision(Action.FLUSH_AND_FORWARD, "second finger outside the top zone");
                    }
                    // Lifting the only finger before any other decision flushes the held events as
                    // a tap, while CANCEL drops them.
                    case UP:
                        this.state = State.IDLE;
                        return new Decision(Action.FLUSH_AND_FORWARD, "tap");
                    case CANCEL:
                        this.state = State.IDLE;
                        return new Decision(Action.DROP, null);
                    default:
                        throw new IllegalStateException();
                }
            // Two fingers rest in the top zone. Events stay held until a MOVE is classified as a
            // downward swipe, a pinch or another large move, or until a finger lifts.
            case TWO_TOP:
                switch (phase) {
                    case CANCEL:
                        this.state = State.IDLE;
                        return new Decision(Action.DROP, null);
                    // Lifting one of the two fingers counts as a tap, and the remaining finger's
                    // events are forwarded through PASS.
                    case POINTER_UP:
                        this.state = State.PASS;
                        return new Decision(Action.FLUSH_AND_FORWARD, "two-finger tap");
                    case DOWN:
                    case POINTER_DOWN:
                        return new Decision(Action.HOLD, null);
                    case UP:
                        this.state = State.IDLE;
                        return new Decision(Action.FLUSH_AND_FORWARD, "two-finger tap");
                    case MOVE: {
                        // senkrechter Weg jedes Fingers seit dem Aufsetzen
                        ArrayList<Float> deltas = new ArrayList<>();
                        for (Finger finger : fingers) {
                            Finger start = (Finger) ((Map) this.starts).get(finger.id);
                            Float delta = start != null ? Float.valueOf(finger.y - start.y) : null;
                            if (delta != null) {
                                deltas.add(delta);
                            }
                        }
                        // bothDown needs exactly two fingers matched by id, each having moved down
                        // at least 0.6 × swipePx. For example, swipePx 100 needs 60 each. A finger
                        // that moved up, or fewer than two matches, leaves it false.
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
                                    // The loop stops at the first delta below the threshold, which
                                    // leaves bothDown false.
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
                            Iterator<Finger> it7 = fingers.iterator();
                            while (it7.hasNext()) {
                                meanX += it7.next().x;
                            }
                            meanX /= fingers.size();
                        }
                        // dx is unsigned but dy keeps its sign, so upward motion is negative and
                        // never passes the downward tests.
                        float dx = Math.abs(meanX - this.startX);
                        float meanY;
                        if (fingers.isEmpty()) {
                            meanY = 0.0f;
                        } else {
                            meanY = 0.0f;
                            Iterator<Finger> it8 = fingers.iterator();
                            while (it8.hasNext()) {
                                meanY += it8.next().y;
                            }
                            meanY /= fingers.size();
                        }
                        // Worked case with swipePx 100: fingers starting at y 20 and 30 and now at
                        // 130 and 140 give deltas of 110 each and dy 110. With dx 10, dy is at
                        // least 1.15 × 10, so the menu opens.
                        float dy = meanY - this.startY;
                        // überwiegend senkrecht nach unten
                        if (bothDown && dy >= this.metrics.swipePx && dy >= 1.15f * dx) {
                            // SWALLOW makes every remaining event of this gesture a DROP.
                            this.state = State.SWALLOW;
                            return new Decision(Action.OPEN_MENU, "two fingers swiped down from the top");
                        }
                        // A spread change beyond pinchPx counts only while the fingers aren't both
                        // moving down, so a slightly diverging swipe isn't taken for a pinch. For
                        // example, spread 50 growing to 80 with pinchPx 20 is forwarded.
                        if (Math.abs(spread(fingers) - this.startSpread) > this.metrics.pinchPx && !bothDown) {
                            this.state = State.PASS;
                            return new Decision(Action.FLUSH_AND_FORWARD, "pinch at the top");
                        }
                        // Any other move totalling at least swipePx that isn't steep enough
                        // downward, including any upward one, is handed on. For example, with
                        // swipePx 100, dx 90 and dy 50 give about 103, and 50 is below 103.5.
                        if (Math.hypot(dx, dy) >= this.metrics.swipePx && dy < dx * 1.15f) {
                            this.state = State.PASS;
                            return new Decision(Action.FLUSH_AND_FORWARD, "two fingers moved another way");
                        }
                        // Smaller moves stay held.
                        return new Decision(Action.HOLD, null);
                    }
                    default:
                        throw new IllegalStateException();
                }
            // Every event in THREE is dropped, and only a steep downward centroid move also opens
            // the menu.
            case THREE:
                switch (phase) {
                    // A change in finger count ends tracking for the rest of the gesture.
                    case POINTER_DOWN:
                    case POINTER_UP:
                        this.threeTracking = false;
                        return new Decision(Action.DROP, null);
                    case UP:
                    case CANCEL:
                        this.state = State.IDLE;
                        this.threeTracking = false;
                        return new Decision(Action.DROP, null);
                    default:
                        // Handles MOVE. The list size is checked as well, since the flag alone
                        // doesn't guarantee three fingers are in this event.
                        if (this.threeTracking && fingers.size() == 3) {
                            float meanX;
                            if (fingers.isEmpty()) {
                                meanX = 0.0f;
                            } else {
                                float sumX = 0.0f;
                                Iterator<Finger> it = fingers.iterator();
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
                                Iterator<Finger> it9 = fingers.iterator();
                                while (it9.hasNext()) {
                                    meanY += it9.next().y;
                                }
                                meanY /= fingers.size();
                            }
                            float dy = meanY - this.startY;
                            // For example, with threeFingerSwipePx 120, dy 130 and dx 40 open the
                            // menu because 130 ≥ 46, while dx 120 fails because 130 < 138.
                            if (dy >= this.metrics.threeFingerSwipePx && dy >= dx * 1.15f) {
                                this.state = State.SWALLOW;
                                this.threeTracking = false;
                                return new Decision(Action.OPEN_MENU, "three-finger swipe");
                            }
                        }
                        return new Decision(Action.DROP, null);
                }
            default:
                throw new IllegalStateException();
        }
    }

    /** Abstand der ersten beiden Finger. */
    public static final float spread(ArrayList fingers) {
        // Fewer than two fingers give 0.
        if (fingers.size() < 2) {
            return 0.0f;
        }
        // Uses list order, not ids. For example, fingers at (0,0) and (30,40) give 50.
        return (float) Math.hypot(((Finger) fingers.get(0)).x - ((Finger) fingers.get(1)).x, ((Finger) fingers.get(0)).y - ((Finger) fingers.get(1)).y);
    }

    public enum Action { FORWARD, HOLD, FLUSH_AND_FORWARD, FLUSH, DROP, RELEASE_CARPLAY, OPEN_MENU }

    public enum Phase { DOWN, POINTER_DOWN, MOVE, POINTER_UP, UP, CANCEL }

    public enum State { IDLE, HOLD_BACK, EDGE_HOLD, TWO_TOP, PASS, THREE, SWALLOW }

    /**
     * Finger is an immutable finger sample. Equality uses Float.compare, so NaN coordinates equal
     * each other while 0.0 and -0.0 differ.
     */
    public static final class Finger {
        public final int id;
        public final float x;
        public final float y;

        public Finger(int id, float x, float y) {
            this.id = id;
            this.x = x;
            this.y = y;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Finger)) {
                return false;
            }
            Finger finger = (Finger) obj;
            if (this.id != finger.id) {
                return false;
            }
            if (Float.compare(this.x, finger.x) != 0) {
                return false;
            }
            return Float.compare(this.y, finger.y) == 0;
        }

        public final int hashCode() {
            // Folds id, x and y with the multiplier 31, in that order, consistent with equals.
            return Float.hashCode(this.y) + ((Float.hashCode(this.x) + (Integer.hashCode(this.id) * 31)) * 31);
        }

        public final String toString() {
            return "Finger(id=" + this.id + ", x=" + this.x + ", y=" + this.y + ")";
        }
    }

    /** Schwellen in Geräte-Pixeln. */
    public static final class Metrics {
        public final float pinchPx;
        public final float slopPx;
        public final float swipePx;
        public final float threeFingerSwipePx;
        public final float topZonePx;
        public final float edgePx;

        /**
         * topZonePx and edgePx are compared against y, so they measure down from the top of the
         * surface. The constructor takes its arguments in a different order from the field
         * declarations.
         */
        public Metrics(float topZonePx, float edgePx, float swipePx, float threeFingerSwipePx, float pinchPx, float slopPx) {
            this.topZonePx = topZonePx;
            this.edgePx = edgePx;
            this.swipePx = swipePx;
            this.threeFingerSwipePx = threeFingerSwipePx;
            this.pinchPx = pinchPx;
            this.slopPx = slopPx;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Metrics)) {
                return false;
            }
            Metrics metrics = (Metrics) obj;
            return Float.compare(this.topZonePx, metrics.topZonePx) == 0 && Float.compare(this.edgePx, metrics.edgePx) == 0 && Float.compare(this.swipePx, metrics.swipePx) == 0 && Float.compare(this.threeFingerSwipePx, metrics.threeFingerSwipePx) == 0 && Float.compare(this.pinchPx, metrics.pinchPx) == 0 && Float.compare(this.slopPx, metrics.slopPx) == 0;
        }

        /**
         * The hold times 100 and 1500 enter the hash as constants, matching the fixed delays set
         * in decide.
         */
        public final int hashCode() {
            // feste Haltezeiten: 100 ms und 1500 ms
            return 1500 + ((100 + ((Float.hashCode(this.slopPx) + ((Float.hashCode(this.pinchPx) + ((Float.hashCode(this.threeFingerSwipePx) + ((Float.hashCode(this.swipePx) + ((Float.hashCode(this.edgePx) + (Float.hashCode(this.topZonePx) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
        }

        public final String toString() {
            return "Metrics(topZonePx=" + this.topZonePx + ", edgePx=" + this.edgePx + ", swipePx=" + this.swipePx + ", threeFingerSwipePx=" + this.threeFingerSwipePx + ", pinchPx=" + this.pinchPx + ", slopPx=" + this.slopPx + ", holdBackMillis=100, edgeHoldMillis=1500)";
        }
    }

    /**
     * Decision pairs the action with an optional reason label, which may be null.
     */
    public static final class Decision {
        public final Action action;
        public final String why;

        public Decision(Action action, String why) {
            // A null action throws NullPointerException with the message "action".
            Objects.requireNonNull(action, "action");
            this.action = action;
            this.why = why;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Decision)) {
                return false;
            }
            Decision decision = (Decision) obj;
            return this.action == decision.action && Objects.equals(this.why, decision.why);
        }

        public final int hashCode() {
            int hashCode = this.action.hashCode() * 31;
            String str = this.why;
            return hashCode + (str == null ? 0 : str.hashCode());
        }

        public final String toString() {
            return "Decision(action=" + this.action + ", why=" + this.why + ")";
        }
    }
}
