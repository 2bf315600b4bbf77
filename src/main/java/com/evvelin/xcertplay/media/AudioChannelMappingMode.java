/*
 * Two ways of mapping channels; no behavior is attached to either here.
 */
package com.evvelin.xcertplay.media;

public enum AudioChannelMappingMode {
    MOBILE_COMPATIBLE,

    AUTOMOTIVE_BUS,
}
