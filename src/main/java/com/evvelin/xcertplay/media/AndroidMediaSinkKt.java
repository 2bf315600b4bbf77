/*
 * Reads an integer from a MediaFormat, returning null when the key is missing or its value cannot
 * be read as an integer.
 */
package com.evvelin.xcertplay.media;

import android.media.MediaFormat;

public abstract class AndroidMediaSinkKt {
    public static final Integer intOrNull(MediaFormat format, String key) {
        if (format.containsKey(key)) {
            try {
                return format.getInteger(key);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
