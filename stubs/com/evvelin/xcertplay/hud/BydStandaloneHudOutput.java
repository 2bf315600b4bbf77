// Stand-in for the car's (BYD) standalone HUD service. No car is here, so the HUD is never
// available, and showing or clearing guidance on it does nothing.
package com.evvelin.xcertplay.hud;

import android.content.Context;

/** The standalone HUD navigation output and its display session. */
public final class BydStandaloneHudOutput {
    public final Context context;
    public final Session session = new Session();

    public BydStandaloneHudOutput(Context context) {
        this.context = context;
    }

    public static boolean available(Context context) {
        return false;
    }

    /** What the HUD shows. */
    public static final class Session {
        public void clear() {
        }

        public void show(BydAppleManeuver maneuver) {
        }
    }
}
