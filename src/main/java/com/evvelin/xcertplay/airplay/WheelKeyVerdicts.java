/*
 * Fixed sets of volume and knob key codes; every code in both sets is also in
 * SteeringWheelKeys.RESERVED, so sanitize never accepts them.
 */
package com.evvelin.xcertplay.airplay;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class WheelKeyVerdicts {
    public static final Set VOLUME_CODES = ArraysKt.toSet(new Integer[]{24, 25, 164});
    public static final Set KNOB_CODES = ArraysKt.toSet(new Integer[]{19, 20, 21, 22, 23, 66});
}
