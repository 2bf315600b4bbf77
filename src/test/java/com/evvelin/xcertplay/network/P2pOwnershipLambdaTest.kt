/*
 * Checks three P2pOwnershipExternalSyntheticLambda0 instances chosen by their int: 1 turns an ARP
 * table line into a row, 2 says whether that row is complete, and 14 tags an address by family.
 */
package com.evvelin.xcertplay.network

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test

class P2pOwnershipLambdaTest {
    @Test
    fun arpRowsCountOnlyCompleteEntriesAndAddressesGetTheirFamilyTag() {
        val row = P2pOwnershipExternalSyntheticLambda0(1).invoke("192.168.49.23  0x1  0x2  aa:bb:cc:dd:ee:ff  *  p2p-wlan0-0")
        assertEquals(true, P2pOwnershipExternalSyntheticLambda0(2).invoke(row))
        // Flags 0x0 with a zero hardware address mark the entry as incomplete.
        val incomplete = P2pOwnershipExternalSyntheticLambda0(1).invoke("192.168.49.24  0x1  0x0  00:00:00:00:00:00  *  p2p-wlan0-0")
        assertEquals(false, P2pOwnershipExternalSyntheticLambda0(2).invoke(incomplete))
        val tag = P2pOwnershipExternalSyntheticLambda0(14)
        assertEquals("v4", tag.invoke(InetAddress.getByName("192.168.49.1")))
        assertEquals("v6ll", tag.invoke(InetAddress.getByName("fe80::1")))
        assertEquals("v6", tag.invoke(InetAddress.getByName("2001:db8::1")))
    }
}
