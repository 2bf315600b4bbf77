/*
 * Maps each certificate type's ordinal to a branch number, MFI to 1 and BAA to 2, for switching
 * over the enum. Ordinals not mapped stay 0.
 */
package com.evvelin.xcertplay.mfi;

/** Branch numbers for switching over certificate types. */
public abstract class Iap2MfiAuthenticationClient$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[MfiCertificateType.values().length];
        try {
            mapping[MfiCertificateType.MFI.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[MfiCertificateType.BAA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
