/*
 * Checks that MicrophoneConfig equality and hashCode compare the key bytes by content rather than
 * by array identity. It also checks that toString avoids the default array text.
 */
package com.evvelin.xcertplay.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

public class MicrophoneConfigTest {
    @Test
    public void equalWhenTheKeyBytesMatchAndNeverPrintsTheKey() {
        AudioFormat opus = new AudioFormat(AudioCodecKind.OPUS, 48000, 1, 100, "telephony");
        // createUnresolved does no DNS lookup, so the test needs no network.
        InetSocketAddress remote = InetSocketAddress.createUnresolved("phone.local", 7002);
        MicrophoneConfig a = new MicrophoneConfig("telephony", opus, remote, new byte[]{1, 2, 3});
        MicrophoneConfig b = new MicrophoneConfig("telephony", opus, remote, new byte[]{1, 2, 3});
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new MicrophoneConfig("telephony", opus, remote, new byte[]{1, 2, 4}));
        assertNotEquals(a, new MicrophoneConfig("telephony", opus, remote, null));
        // "[B" starts Java's default toString of a byte array, so its absence shows the key array
        // is not printed that way.
        assertFalse(a.toString().contains("[B"));
    }
}
