/*
 * Encodes PCM byte arrays into a list and reports availability and a label; closeable.
 */
package com.evvelin.xcertplay.media;

import java.io.Closeable;
import java.util.List;

public interface MicrophoneOpusEncoder extends Closeable {
    List encode(byte[] pcm);

    boolean getAvailable();

    String getLabel();
}
