package com.evvelin.xcertplay.usbbt;

/**
 * A service offered to the peer over L2CAP.
 */
public interface L2capService {

    // Returns the handler that serves the newly opened channel.
    L2capChannelHandler open(L2capLayer.Channel channel);
}
