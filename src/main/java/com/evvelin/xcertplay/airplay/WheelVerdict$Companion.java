/*
 * Empty companion holder for WheelVerdict that declares no members.
 */
package com.evvelin.xcertplay.airplay;

public final class WheelVerdict$Companion {
}
