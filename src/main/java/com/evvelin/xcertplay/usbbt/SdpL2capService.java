package com.evvelin.xcertplay.usbbt;

import java.util.ArrayList;

/**
 * Answers SDP queries for the given records on each opened L2CAP channel.
 */
public final class SdpL2capService implements L2capService {
    public final ArrayList records;

    public SdpL2capService(ArrayList records) {
        this.records = records;
    }

    @Override
    public final L2capChannelHandler open(final L2capLayer.Channel channel) {
        // Each opened channel gets a new handler built over this service and its record list.
        return new SdpRequestHandler(this);
    }
}
