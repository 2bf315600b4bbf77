// Stand-in for the car's (BYD) system services as reached through a shell on the head unit
// (`service call autoservice ...`). No car is here, so every command reads as unanswered (null),
// which the callers already treat as a failed read.
package com.evvelin.xcertplay.hud;

import android.content.Context;

/** A named shell for the car's service calls; [name] tells the shells apart in logs. */
public final class BydAdbShell {
    public final String name;

    public BydAdbShell(String name) {
        this.name = name;
    }

    /** The command's output, or null when it could not be run. */
    public String run(Context context, String command) {
        return null;
    }
}
