/*
 * Picks a panel by fixed precedence. A manual override, no hotspot ownership or an ineligible
 * Android version gives MANUAL. Missing write permission then gives PERMISSION. After that, one of
 * four error codes or unavailable software gives MANUAL, and anything else gives SOFTWARE.
 */
package com.renbedor.v11;

/** Chooses the hotspot setup panel for the current machine. */
public final class HotspotSettingsPolicy {

    public enum Panel { SOFTWARE, PERMISSION, MANUAL }

    public static Panel choose(boolean hotspotOwner,
                               boolean androidEligible, boolean writeGranted,
                               boolean softwareAvailable, String error,
                               boolean manualOverride) {
        if (manualOverride || !hotspotOwner || !androidEligible) {
            return Panel.MANUAL;
        }
        if (!writeGranted) return Panel.PERMISSION;
        // Example: all flags true and a null error give SOFTWARE, while the same flags with
        // "HS-05-TIMEOUT" give MANUAL.
        boolean softwareFault = "HS-01-DENIED".equals(error)
                || "HS-04-ROOT".equals(error)
                || "HS-05-TIMEOUT".equals(error)
                || "HS-06-WRITE".equals(error);
        return softwareFault || !softwareAvailable ? Panel.MANUAL : Panel.SOFTWARE;
    }
}
