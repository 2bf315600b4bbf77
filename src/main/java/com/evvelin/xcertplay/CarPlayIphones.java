package com.evvelin.xcertplay;

import java.util.Comparator;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

/**
 * Picking among the iPhones: the one whose address was saved comes first.
 */
public final class CarPlayIphones {
    private CarPlayIphones() {
    }

    public static final class SavedAddressFirst implements Comparator {
        public final String $saved$inlined;
        public final Function1<Object, Object> $address$inlined;

        public SavedAddressFirst(String str, Function1<Object, Object> address) {
            this.$saved$inlined = str;
            this.$address$inlined = address;
        }

        /**
         * Items whose address equals saved get key 0 and sort first; all others get key 1. If saved is
         * null, every pair ties and compare returns 0.
         */
        @Override // java.util.Comparator
        public final int compare(Object first, Object second) {
            Function1<Object, Object> address = this.$address$inlined;
            String str = this.$saved$inlined;
            return Integer.compare((str == null || !Objects.equals(address.invoke(first), str)) ? 1 : 0, (str == null || !Objects.equals(address.invoke(second), str)) ? 1 : 0);
        }
    }
}
