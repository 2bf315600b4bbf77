package com.evvelin.xcertplay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The DiLink 5.1 cluster layout: its themes, contrasts and the placement plan of the map. */
public final class DiLink51ClusterLayout {
    private DiLink51ClusterLayout() {
    }

    /** The DiLink 5.1 cluster theme: scenario or simple with a side map, or a full map. */
    public enum Theme {
        /**
         * Only MAP uses the full map; SCENARIO and SIMPLE keep a side map.
         */
        SCENARIO("Scenario \u00b7 side map"),
        MAP("Map \u00b7 full map"),
        SIMPLE("Simple \u00b7 side map");

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final String label;

        /**
         * Returns the shared immutable list of all themes in declaration order.
         */
        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        Theme(String label) {
            this.label = label;
        }
    }

    /**
     * How the cluster panel is finished: DEFAULT takes the theme's own colours; LIGHT and
     * DARK force a light or dark background.
     */
    public enum Contrast {
        DEFAULT("Theme default"),
        LIGHT("Light background \u00b7 dark instruments"),
        DARK("Dark background \u00b7 light instruments");

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final String label;

        /**
         * Returns the shared immutable list of all contrasts in declaration order.
         */
        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        Contrast(String label) {
            this.label = label;
        }
    }

    public static final class Plan {
        public final int left;
        public final int top;
        public final int width;
        public final int height;
        public final boolean fullMap;

        /**
         * The argument order puts fullMap first, unlike the field order and toString, which both list
         * it last.
         */
        public Plan(boolean fullMap, int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.fullMap = fullMap;
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Plan) {
                    Plan that = (Plan) other;
                    // Equal only when all five fields match.
                    return this.left == that.left && this.top == that.top && this.width == that.width && this.height == that.height && this.fullMap == that.fullMap;
                }
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Multiplies by 31 at each step; fullMap adds 1231 or 1237, as Boolean.hashCode does, so
            // equal plans always hash equally.
            return (((((((this.left * 31) + this.top) * 31) + this.width) * 31) + this.height) * 31) + (this.fullMap ? 1231 : 1237);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder("Plan(left=");
            sb.append(this.left);
            sb.append(", top=");
            sb.append(this.top);
            sb.append(", width=");
            sb.append(this.width);
            sb.append(", height=");
            sb.append(this.height);
            sb.append(", fullMap=");
            sb.append(this.fullMap);
            sb.append(")");
            return sb.toString();
        }
    }

    public static abstract class WhenMappings {
        public static final int[] $EnumSwitchMapping$0;

        static {
            // Case numbers 1 to 3 follow declaration order here. A constant missing at run time leaves
            // its slot 0.
            int[] contrastMapping = new int[DiLink51ClusterLayout.Contrast.values().length];
            try {
                contrastMapping[DiLink51ClusterLayout.Contrast.DEFAULT.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                contrastMapping[DiLink51ClusterLayout.Contrast.LIGHT.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                contrastMapping[DiLink51ClusterLayout.Contrast.DARK.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
            $EnumSwitchMapping$0 = contrastMapping;
        }
    }
}
