package com.mibetor.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable diagnostic snapshot containing independently collected field states.
 */
public final class ScanSnapshot {
    private final Map<String, Field<?>> fields;

    ScanSnapshot(Map<String, Field<?>> fields) {
        // The map is copied in insertion order, so later changes to the collector's map do not
        // show here.
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    /**
     * Returns all field states keyed by name, in collection order. The collection may contain
     * {@link Field.Status#OK}, unavailable, and error states; callers must inspect each
     * {@link Field#status} before using its value.
     */
    public Map<String, Field<?>> getFields() {
        return fields;
    }

    /**
     * Returns one field state by encoder name. A missing name returns
     * {@link Field.Status#NOT_COLLECTED} instead of null.
     */
    public Field<?> get(String name) {
        Field<?> value = fields.get(name);
        // Absent names get a new NOT_COLLECTED state, so callers never need a null check.
        return value == null ? Field.notCollected() : value;
    }
}
