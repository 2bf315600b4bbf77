package com.evvelin.xcertplay;


/** Where a hardware-wheel key event came from; [label] is its text form. */
public enum WheelKeySource {
    /**
     * The labels are separate from the constant names, so renaming a constant leaves its text form
     * unchanged.
     */
    WINDOW("window"),
    MEDIA_SESSION("media-session"),
    MEDIA_BUTTON_RECEIVER("media-button-receiver"),
    VOLUME("volume"),
    BROADCAST("broadcast");

    private final String label;

    WheelKeySource(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
