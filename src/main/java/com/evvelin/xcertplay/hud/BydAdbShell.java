package com.evvelin.xcertplay.hud;

import android.content.Context;

import com.evvelin.xcertplay.adb.AdbKeys;
import com.evvelin.xcertplay.adb.LocalAdb;

/**
 * A named shell for the car's (BYD) service calls (`service call autoservice ...`), run through
 * the head unit's own adbd as {@link BydParcel#check} reaches it; [name] tells the shells apart
 * in logs.
 */
public final class BydAdbShell {
    public final String name;

    public BydAdbShell(String name) {
        this.name = name;
    }

    /** The command's output, or null when adbd is not ready or the command could not be run. */
    public String run(Context context, String command) {
        try (LocalAdb adb = new LocalAdb(AdbKeys.INSTANCE.load(context), 0, 6)) {
            if (adb.connect(false) != LocalAdb.Access.READY) return null;
            return adb.shell(command);
        }
    }
}
