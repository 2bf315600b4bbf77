/*
 * Checks that MicrophoneTestReceiver stores tuning extras and that MicrophoneTuning.read applies
 * its own limits when it reads them back.
 */
package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MicrophoneTuningTest {
    @Test
    public void testHookStoresSettingsThatReadChecksAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, read returns these defaults.
        assertEquals(new MicrophoneTuning.Settings("auto", 20.0, 5, "celt", 0, "hands-free", false), MicrophoneTuning.read(context));
        new MicrophoneTestReceiver().onReceive(context, new Intent()
                .putExtra("source", "mic").putExtra("maxGainDb", 45).putExtra("complexity", 12)
                .putExtra("opusMode", "bogus").putExtra("bitrate", 8000).putExtra("callMode", "media")
                .putExtra("softwareOpusDecoder", true));
        // Read clamps what was stored: gain 45 becomes 30, complexity 12 becomes 10, bitrate 8000
        // rises to 16000, and the unknown Opus mode falls back to celt. Source, call mode and the
        // decoder flag stay as sent.
        assertEquals(new MicrophoneTuning.Settings("mic", 30.0, 10, "celt", 16000, "media", true), MicrophoneTuning.read(context));
        // The reset extra wins over the invalid source in the same intent, so both source and
        // bitrate return to their defaults.
        new MicrophoneTestReceiver().onReceive(context, new Intent().putExtra("reset", true).putExtra("source", "nope"));
        MicrophoneTuning.Settings reset = MicrophoneTuning.read(context);
        assertEquals("auto", reset.source);
        assertEquals(0, reset.bitrate);
    }
}
