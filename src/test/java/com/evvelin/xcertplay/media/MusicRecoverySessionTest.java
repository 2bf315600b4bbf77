/*
 * Checks that MusicRecoverySession sizes its missing-packet limit from latency and packet size. It
 * also checks that a session opened under a format object changes start delay, buffer capacity and
 * tail wait until it is closed. The static methods look the session up by that format object, so
 * open must come first, and close(token) ends the effect.
 */
package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicRecoverySessionTest {
    @Test
    public void missingPacketLimitFollowsLatency() {
        assertEquals(12, MusicRecoverySession.packetLimit(200, 352, 44100));
        assertEquals(47, MusicRecoverySession.packetLimit(2000, 352, 44100));
        // A frames-per-packet value of 0 still gives a limit rather than failing.
        assertEquals(23, MusicRecoverySession.packetLimit(200, 0, 44100));
    }

    @Test
    public void automaticStartWidensBufferAndTailWait() throws Exception {
        Object token = new Object();
        Object format = new Object();
        // The overridden getInetAddress gives this unconnected socket a peer address for open to
        // use.
        Socket rtsp = new Socket() {
            @Override
            public InetAddress getInetAddress() {
                try {
                    return InetAddress.getByAddress(new byte[]{(byte) 192, 0, 2, 1});
                } catch (UnknownHostException e) {
                    throw new AssertionError(e);
                }
            }
        };
        Map<String, Object> setup = new HashMap<>();
        setup.put("type", 102);
        setup.put("audioType", "media");
        setup.put("controlPort", 6001);
        setup.put("audioLatencyMs", 2000);
        setup.put("spf", 352);
        try (DatagramSocket audio = new DatagramSocket(null)) {
            MusicRecoverySession.open(setup, token, audio, rtsp, format, 44100);
            // In automatic mode a start of -1 becomes 1000, and capacity grows from 1000 to
            // 114660.
            assertEquals(1000, MusicRecoverySession.selectStart(format, -1));
            assertEquals(114660, MusicRecoverySession.capacity(format, 1000, 44100));
            // The wait is 1.7 s for 1 and 2.4 s for 2. Once the session is closed, the fallback 5
            // is returned unchanged.
            assertEquals(1_700_000_000L, MusicRecoverySession.tailWait(format, 1, 5L));
            assertEquals(2_400_000_000L, MusicRecoverySession.tailWait(format, 2, 5L));
            // An explicit start delay leaves automatic mode.
            assertEquals(200, MusicRecoverySession.selectStart(format, 200));
            assertEquals(1000, MusicRecoverySession.capacity(format, 1000, 44100));
            MusicRecoverySession.close(token);
            assertEquals(5L, MusicRecoverySession.tailWait(format, 1, 5L));
        }
    }
}
