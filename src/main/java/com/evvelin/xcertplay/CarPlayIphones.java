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
        public final String saved;
        public final Function1<Object, Object> address;

        public SavedAddressFirst(String saved, Function1<Object, Object> address) {
            this.saved = saved;
            this.address = address;
        }

        /**
         * Items whose address equals saved get key 0 and sort first; all others get key 1. If saved is
         * null, every pair ties and compare returns 0.
         */
        @Override // java.util.Comparator
        public final int compare(Object first, Object second) {
            return Integer.compare((saved == null || !Objects.equals(address.invoke(first), saved)) ? 1 : 0, (saved == null || !Objects.equals(address.invoke(second), saved)) ? 1 : 0);
        }
    }
}
