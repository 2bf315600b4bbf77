/*
 * A press that asks to open a UI at the given url string; two presses are equal when their urls
 * match.
 */
package com.evvelin.xcertplay.airplay;

import androidx.core.util.ObjectsCompat;

import java.util.Objects;

public final class WheelPress$OpenUi extends ObjectsCompat {
    public final String url;

    public WheelPress$OpenUi(String url) {
        this.url = url;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WheelPress$OpenUi)) return false;
        WheelPress$OpenUi that = (WheelPress$OpenUi) other;
        return Objects.equals(this.url, that.url);
    }

    public final int hashCode() {
        // url must not be null here, or hashing throws NullPointerException.
        return this.url.hashCode();
    }

    public final String toString() {
        return "OpenUi(url=" + this.url + ")";
    }
}
