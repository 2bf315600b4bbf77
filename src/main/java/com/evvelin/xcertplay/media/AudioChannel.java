/*
 * Lists the four audio sources that the focus code handles per channel.
 */
package com.evvelin.xcertplay.media;

public enum AudioChannel {
    MEDIA,
    PHONE,
    ASSISTANT,
    NAVIGATION
}
