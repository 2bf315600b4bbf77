/*
 * Holds an I2C transport and the list of candidate addresses to probe, taken from
 * DEFAULT_CANDIDATE_ADDRESSES. toFailures turns a map of per-address errors into a list of
 * MfiDiscoveryFailure values. DeviceVersionRead is the result of reading one device version:
 * either a Success carrying the integer value or a Failure carrying an MfiDiscoveryError. No
 * scanning logic is shown here, only the state and helpers that support it.
 */
package com.evvelin.xcertplay.mfi;

import com.evvelin.xcertplay.transport.I2cTransport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

public final class MfiDeviceScanner {
    public final I2cTransport transport;
    public final List<Integer> candidateAddresses;
    public static final List<Integer> DEFAULT_CANDIDATE_ADDRESSES = CollectionsKt.listOf(new Integer[]{16, 17});

    public MfiDeviceScanner(I2cTransport transport) {
        this.transport = transport;
        // Every scanner starts with the default candidates, 16 and then 17, built with toList
        // rather than sharing the static list reference.
        this.candidateAddresses = CollectionsKt.toList(DEFAULT_CANDIDATE_ADDRESSES);
    }

    /**
     * Keeps the map's insertion order, so failures appear in the order addresses were recorded. An
     * empty map gives an empty list. A null key would throw when it is unboxed with intValue().
     */
    public static ArrayList<MfiDiscoveryFailure> toFailures(LinkedHashMap<Integer, MfiDiscoveryError> map) {
        Set<Map.Entry<Integer, MfiDiscoveryError>> entries = map.entrySet();
        // Presized to the entry count, so adding every entry never grows the backing array.
        ArrayList<MfiDiscoveryFailure> failures = new ArrayList<>(entries.size());
        for (Map.Entry<Integer, MfiDiscoveryError> entry : entries) {
            failures.add(new MfiDiscoveryFailure(entry.getKey().intValue(), entry.getValue()));
        }
        return failures;
    }

    /** Outcome of reading one address's device version: Success or Failure. */
    public abstract static class DeviceVersionRead {
        /**
         * Equal when the errors are equal under a null-safe comparison. hashCode calls
         * error.hashCode(), so it needs a non-null error.
         */
        public static final class Failure extends DeviceVersionRead {
            public final MfiDiscoveryError error;

            public Failure(MfiDiscoveryError error) {
                this.error = error;
            }

            @Override
            public boolean equals(Object o) {
                Failure failure;
                if (this == o) return true;
                if (!(o instanceof Failure)) {
                    return false;
                }
                if (Intrinsics.areEqual(this.error, (failure = (Failure) o).error)) return true;
                return false;
            }

            @Override
            public int hashCode() {
                return this.error.hashCode();
            }

            @Override
            public String toString() {
                return "Failure(error=" + this.error + ')';
            }
        }

        public static final class Success extends DeviceVersionRead {
            public final int value;

            public Success(int value) {
                this.value = value;
            }

            @Override
            public boolean equals(Object o) {
                Success success;
                if (this == o) return true;
                if (!(o instanceof Success)) {
                    return false;
                }
                if (this.value == (success = (Success) o).value) return true;
                return false;
            }

            @Override
            public int hashCode() {
                // The hash is the value itself, so Success(5) hashes to 5.
                return this.value;
            }

            @Override
            public String toString() {
                return "Success(value=" + this.value + ')';
            }
        }
    }
}
