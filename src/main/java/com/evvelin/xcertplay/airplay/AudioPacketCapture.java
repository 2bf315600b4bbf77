package com.evvelin.xcertplay.airplay;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A diagnostic file of one audio stream's received packets. The writer (the stream's packet
 * callback) appends records under this object's lock and counts them in packets and bytesWritten;
 * close ends the file once. output is null when the file could not be opened.
 */
public final class AudioPacketCapture {
    public final int streamType;
    public final File file;
    public final DataOutputStream output;
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public int packets;
    public long bytesWritten;

    public AudioPacketCapture(int streamType, File file) {
        this.streamType = streamType;
        this.file = file;
        DataOutputStream opened = null;
        try {
            opened = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        } catch (Exception e) {
            Log.w("xcertplay-usb", "audio capture not opened type=" + streamType, e);
        }
        this.output = opened;
    }

    /** Flushes and closes the file; later calls do nothing. */
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        DataOutputStream stream = output;
        if (stream == null) {
            return;
        }
        synchronized (this) {
            try {
                stream.flush();
            } catch (Exception ignored) {
            }
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        Log.i("xcertplay-usb", "audio capture closed type=" + streamType + " packets=" + packets
                + " bytes=" + bytesWritten + " file=" + file.getName());
    }
}
