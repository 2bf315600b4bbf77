/*
 * Two content kinds, music or speech, carried by AudioChannelSelection.
 */
package com.evvelin.xcertplay.media;

public enum AudioContentType {
    MUSIC,
    SPEECH,
}
