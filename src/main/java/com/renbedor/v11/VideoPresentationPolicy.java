/*
 * Pure decision rules: shouldOpen needs each enabling flag true and each blocking flag false, and
 * waitingForSurface needs data seen plus one of two failure codes.
 */
package com.renbedor.v11;

public final class VideoPresentationPolicy {
    public static boolean shouldOpen(boolean sessionOwned, boolean userStopped, boolean inFront,
                              boolean hostFocused, boolean onHome, boolean modalVisible,
                              boolean destroyed) {
        return sessionOwned && !userStopped && !inFront && hostFocused && onHome
            && !modalVisible && !destroyed;
    }

    public static boolean waitingForSurface(String failedCode, boolean dataSeen) {
        return dataSeen
            && ("WL-37-NOSURFACE".equals(failedCode)
                || "WD-23-NOSURFACE".equals(failedCode));
    }
}
