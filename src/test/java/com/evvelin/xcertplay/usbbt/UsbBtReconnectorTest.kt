/*
 * Drives UsbBtReconnector with a fake clock. It covers the first page on start, the back-off
 * between unanswered pages, and asking to pair when there is no key. It also covers handing over
 * to iAP2 once the link is encrypted and the channel open, which clears the page count.
 */
package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UsbBtReconnectorTest {
    @Test
    fun pagesBackOffAndAnOpenChannelClearsTheCount() {
        var now = 0L
        // The lambda is the clock, so changing now moves time without waiting.
        val reconnector = UsbBtReconnector { now }
        val none = BtLinkState.NONE
        val closed = Iap2ChannelState.NONE
        // START with a key pages at once and counts the page.
        assertEquals(ReconnectAction.PAGE, reconnector.next(ReconnectReason.START, none, closed, true))
        assertEquals(1, reconnector.pages)
        assertTrue(reconnector.pagingNow)
        // The page went unanswered: the next one waits 1 s, the one after that 2 s.
        now = 999L
        assertEquals(ReconnectAction.WAIT, reconnector.next(ReconnectReason.TICK, none, closed, true))
        assertFalse(reconnector.pagingNow)
        now = 1000L
        // The second page goes out at 1000; the next is due 2000 ms later, at 3000.
        assertEquals(ReconnectAction.PAGE, reconnector.next(ReconnectReason.TICK, none, closed, true))
        now = 2999L
        assertEquals(ReconnectAction.WAIT, reconnector.next(ReconnectReason.TICK, none, closed, true))
        now = 3000L
        assertEquals(ReconnectAction.PAGE, reconnector.next(ReconnectReason.TICK, none, closed, true))
        // The back-off doubles from 1000 ms for each further page and is capped at 10000 ms.
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 10000L, 10000L), (0..5).map { UsbBtReconnector.backoffMillis(it) })
        // No key: nothing to page with.
        assertEquals(ReconnectAction.ASK_TO_PAIR, UsbBtReconnector { 0L }.next(ReconnectReason.START, none, closed, false))
        assertEquals(
            ReconnectAction.USE_IAP2,
            reconnector.next(ReconnectReason.TICK, BtLinkState.ENCRYPTED, Iap2ChannelState.OPEN, true),
        )
        // Returning USE_IAP2 reset the page count to 0.
        assertEquals(0, reconnector.pages)
    }
}
