package com.evvelin.xcertplay;

import java.util.Comparator;

import kotlin.ExceptionsKt;
import kotlin.UnsignedKt;

public final class CarPlayIphones$pick$$inlined$sortedBy$1 implements Comparator {
    public final String $saved$inlined;
    public final Glass$$ExternalSyntheticLambda0 $address$inlined;

    public CarPlayIphones$pick$$inlined$sortedBy$1(String str, Glass$$ExternalSyntheticLambda0 address) {
        this.$saved$inlined = str;
        this.$address$inlined = address;
    }

    /**
     * Items whose address equals saved get key 0 and sort first; all others get key 1. If saved is
     * null, every pair ties and compare returns 0.
     */
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        Glass$$ExternalSyntheticLambda0 address = this.$address$inlined;
        String str = this.$saved$inlined;
        return UnsignedKt.compareValues(Integer.valueOf((str == null || !ExceptionsKt.areEqual(address.invoke(obj), str)) ? 1 : 0), Integer.valueOf((str == null || !ExceptionsKt.areEqual(address.invoke(obj2), str)) ? 1 : 0));
    }
}
