package com.mibetor.sdk;

/**
 * Result state for an independently collected diagnostic field.
 */
public final class Field<T> {
    /** Outcome of collecting one diagnostic field. */
    public enum Status {
        /** The field was read successfully and contains a value. */
        OK,
        /** The platform did not provide the field during collection. */
        UNAVAILABLE,
        /** Collection failed and the field must be treated as unavailable. */
        ERROR,
        /** The field was intentionally not collected. */
        NOT_COLLECTED
    }

    /** Collection status. Use this to distinguish a valid value from an absent or failed read. */
    public final Status status;

    /** Collected value. Non-null only when {@link #status} is {@link Status#OK}. */
    public final T value;

    /** Diagnostic detail about a read failure. Non-null only when {@link #status} is {@link Status#ERROR}. */
    public final String diagnostic;

    /**
     * Private so that only the factories build states: a value only with OK, a diagnostic only
     * with ERROR.
     */
    private Field(Status status, T value, String diagnostic) {
        this.status = status;
        this.value = value;
        this.diagnostic = diagnostic;
    }

    /**
     * Creates a field state containing a collected value.
     *
     * @param value Non-null value collected from the field. Use {@link #unavailable()} for a null read.
     * @throws IllegalArgumentException When {@code value} is null.
     */
    public static <T> Field<T> ok(T value) {
        // Rejecting null keeps every OK state carrying a value; collectors map null reads to
        // unavailable() before calling this.
        if (value == null)
            throw new IllegalArgumentException("null value");
        return new Field<T>(Status.OK, value, null);
    }

    /** Creates a field state for a field not present in this diagnostic snapshot. */
    public static <T> Field<T> notCollected() {
        // ScanSnapshot.get also returns this for names the snapshot does not hold.
        return new Field<T>(Status.NOT_COLLECTED, null, null);
    }

    /** Creates a field state for a platform that does not provide the requested data. */
    public static <T> Field<T> unavailable() {
        return new Field<T>(Status.UNAVAILABLE, null, null);
    }

    /**
     * Creates a field state for a field whose collection failed.
     *
     * @param diagnostic Non-sensitive diagnostic detail, such as an exception type name.
     */
    public static <T> Field<T> error(String diagnostic) {
        // The SDK passes only exception simple class names here.
        return new Field<T>(Status.ERROR, null, diagnostic);
    }
}
