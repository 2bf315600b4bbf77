/*
 * Process-wide mutable state for a wheel-speed source, kept in static fields next to a singleton
 * instance: a dedicated ADB shell, context, executor, gear, a sample list and read counters.
 */
package com.evvelin.xcertplay.hud;

import android.content.Context;

import com.evvelin.xcertplay.transport.VehicleGear;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;

/** Wheel-speed source state: its own BYD shell, executor, gear and samples. */
public final class BydWheelSpeedSource {
    public static final BydWheelSpeedSource INSTANCE = new BydWheelSpeedSource();

    /**
     * A separate shell from the one BydParcel holds, under its own name.
     */
    public static final BydAdbShell shell = new BydAdbShell("DiPlay-BYD-Speed");

    public static final ArrayList samples = new ArrayList<>();

    public static Context context;

    public static ScheduledExecutorService executor;

    public static VehicleGear gear;

    public static boolean firstSampleLogged;

    public static int reads;
}
