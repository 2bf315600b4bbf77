package com.evvelin.xcertplay;

public abstract class DiLink51ClusterLayout$WhenMappings {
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
