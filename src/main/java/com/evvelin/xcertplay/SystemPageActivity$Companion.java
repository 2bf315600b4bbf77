package com.evvelin.xcertplay;

import android.content.Intent;

import com.evvelin.xcertplay.compat.RealApi;

import kotlin.Result$Failure;

public abstract class SystemPageActivity$Companion {
    /**
     * Returns the Intent stored in the SYSTEM_PAGE extra. It returns null when source is null, the
     * extra is absent, or reading it throws.
     */
    public static Intent targetOf$common_release(Intent source) {
        Object standalone;
        try {
            // From SDK 33 the typed getParcelableExtra is used. Earlier levels use the untyped
            // form.
            if (RealApi.SDK_INT >= 33) {
                if (source != null) {
                    standalone = (Intent) source.getParcelableExtra("com.evvelin.xcertplay.extra.SYSTEM_PAGE", Intent.class);
                } else {
                    standalone = null;
                }
            } else {
                if (source != null) {
                    standalone = (Intent) source.getParcelableExtra("com.evvelin.xcertplay.extra.SYSTEM_PAGE");
                } else {
                    standalone = null;
                }
            }
        } catch (Throwable th) {
            standalone = new Result$Failure(th);
        }
        return (Intent) (standalone instanceof Result$Failure ? null : standalone);
    }
}
