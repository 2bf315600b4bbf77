package com.evvelin.xcertplay.mfi;

import com.evvelin.xcertplay.transport.I2cTransport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class MfiDeviceScanner {
    public final I2cTransport transport;
    public final List<Integer> candidateAddresses;
    /**
     * The candidate 7-bit addresses, listed as 16 and then 17 (0x10, 0x11).
     */
    public static final List<Integer> DEFAULT_CANDIDATE_ADDRESSES = CollectionsKt.listOf(new Integer[]{16, 17});

    public MfiDeviceScanner(I2cTransport transport) {
        this.transport = transport;
        this.candidateAddresses = CollectionsKt.toList(DEFAULT_CANDIDATE_ADDRESSES);
    }

    /**
     * Builds one failure per address in the map's insertion order; an empty map gives an empty
     * list.
     */
    public static ArrayList<MfiDiscoveryFailure> toFailures(LinkedHashMap<Integer, MfiDiscoveryError> map) {
        Set<Map.Entry<Integer, MfiDiscoveryError>> entries = map.entrySet();
        ArrayList<MfiDiscoveryFailure> failures = new ArrayList<>(entries.size());
        for (Map.Entry<Integer, MfiDiscoveryError> entry : entries) {
            failures.add(new MfiDiscoveryFailure(entry.getKey().intValue(), entry.getValue()));
        }
        return failures;
    }
}
