/*
 * Four shared instances that have no fields and no equality of their own; callers tell them apart
 * only by which static constant they hold.
 */
package com.evvelin.xcertplay.airplay;

import androidx.core.util.ObjectsCompat;

public final class WheelPress$Siri extends ObjectsCompat {
    public static final WheelPress$Siri INSTANCE$1 = new WheelPress$Siri();
    public static final WheelPress$Siri INSTANCE$2 = new WheelPress$Siri();
    public static final WheelPress$Siri INSTANCE$3 = new WheelPress$Siri();
    public static final WheelPress$Siri INSTANCE = new WheelPress$Siri();
}
