package com.evvelin.xcertplay;

import java.util.Objects;

/**
 * One option in a choice: its label and the line under it that explains what choosing it means.
 */
public final class ChoiceOption {
    public final String label;
    public final String explanation;
    public final boolean enabled;

    public ChoiceOption(String label, String explanation, boolean enabled) {
        // A null label or explanation fails here, at construction.
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(explanation, "explanation");
        this.label = label;
        this.explanation = explanation;
        this.enabled = enabled;
    }
}
