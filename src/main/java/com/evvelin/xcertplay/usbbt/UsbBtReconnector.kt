package com.evvelin.xcertplay.usbbt

/**
 * Decides how the receiver gets an iPhone it already paired with back onto iAP2: use an open iAP2
 * channel, open iAP2 on a link that is up, secure a link that is not encrypted yet, or page the
 * iPhone when there is no link at all. Pages are spaced out by a backoff of 1 s doubling per page,
 * capped at 10 s; a start, a restart or an open iAP2 channel clears it.
 */
class UsbBtReconnector(private val clock: () -> Long) {
    /** Pages sent since the last start, restart or open iAP2 channel. */
    var pages = 0
        private set

    /** True from a page until the link it asked for comes up or is lost. */
    var pagingNow = false
        private set

    private var nextPageAt = 0L

    fun next(
        reason: ReconnectReason,
        link: BtLinkState,
        iap2: Iap2ChannelState,
        hasLinkKey: Boolean,
    ): ReconnectAction {
        val now = clock()
        if (reason == ReconnectReason.START || reason == ReconnectReason.RESTART) {
            pages = 0
            nextPageAt = 0L
        }
        // Any state other than PAGING means the page is over, answered or not.
        pagingNow = link == BtLinkState.PAGING
        if (iap2 == Iap2ChannelState.OPEN) {
            pages = 0
            nextPageAt = 0L
            return ReconnectAction.USE_IAP2
        }
        return when (link) {
            BtLinkState.PAGING -> ReconnectAction.WAIT
            // An open that timed out is tried again on the same link (the link is kept).
            BtLinkState.ENCRYPTED ->
                if (iap2 == Iap2ChannelState.OPENING && reason != ReconnectReason.OPEN_TIMED_OUT) {
                    ReconnectAction.WAIT
                } else {
                    ReconnectAction.OPEN_IAP2_ON_LINK
                }
            // Without a stored key the link cannot be secured by this side.
            BtLinkState.UNENCRYPTED -> if (hasLinkKey) ReconnectAction.SECURE_LINK else ReconnectAction.DROP_LINK
            BtLinkState.NONE ->
                when {
                    !hasLinkKey -> ReconnectAction.ASK_TO_PAIR
                    now < nextPageAt -> ReconnectAction.WAIT
                    else -> {
                        val delay = backoffMillis(pages)
                        pages++
                        pagingNow = true
                        nextPageAt = now + delay
                        reflect(delay)
                        ReconnectAction.PAGE
                    }
                }
        }
    }

    companion object {
        /** Wait after page number [page] (0 based): 1, 2, 4, 8 s, then 10 s. */
        @JvmStatic
        fun backoffMillis(page: Int): Long = (1000L shl page.coerceIn(0, 4)).coerceAtMost(10_000L)
    }
}
