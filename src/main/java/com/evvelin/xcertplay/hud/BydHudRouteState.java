package com.evvelin.xcertplay.hud;

/** The maneuver the HUD outputs currently show; null when there is no route. */
public final class BydHudRouteState {
    private volatile BydAppleManeuver current;

    public BydAppleManeuver currentApple() {
        return current;
    }

    public void clear() {
        current = null;
    }
}
