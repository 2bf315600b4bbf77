/*
 * Callbacks that receive payload bytes and close notices for an L2CAP channel.
 */
package com.evvelin.xcertplay.usbbt;

public interface L2capChannelHandler {
    void onClosed(L2capLayer.Channel channel);
    void onData(L2capLayer.Channel channel, byte[] payload);
}
