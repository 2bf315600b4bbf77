/*
 * Checks, under Robolectric, that closing an audio packet capture can be repeated and that a
 * capture whose file cannot be opened still closes. The first capture writes one int through its
 * output stream and is closed twice. The second capture points into directories that do not exist,
 * so its output stays null.
 */
package com.evvelin.xcertplay.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioPacketCaptureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void closeFlushesOnceAndAnUnopenableFileLeavesNoOutput() throws Exception {
        File file = folder.newFile("audio-102.bin");
        AudioPacketCapture capture = new AudioPacketCapture(102, file);
        capture.output.writeInt(7);
        capture.close();
        // The second close must not fail or write again.
        capture.close();
        assertTrue(capture.closed.get());
        // Four bytes is exactly the one int, so nothing was added by the repeated close.
        assertEquals(4, file.length());

        AudioPacketCapture missing = new AudioPacketCapture(102, new File(folder.getRoot(), "no/such/dir/a.bin"));
        assertNull(missing.output);
        missing.close();
        assertTrue(missing.closed.get());
    }
}
