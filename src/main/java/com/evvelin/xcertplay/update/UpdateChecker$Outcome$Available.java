/*
 * Outcome variant carrying the parsed manifest and the URL to download its APK from; only apkUrl
 * is checked for null at construction.
 */
package com.evvelin.xcertplay.update;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

/** An update described by the manifest is available for download from apkUrl. */
public final class UpdateChecker$Outcome$Available extends ResultKt {
    public final UpdateManifest manifest;
    public final String apkUrl;

    public UpdateChecker$Outcome$Available(UpdateManifest manifest, String apkUrl) {
        ExceptionsKt.checkNotNullParameter("apkUrl", apkUrl);
        this.manifest = manifest;
        this.apkUrl = apkUrl;
    }
}
