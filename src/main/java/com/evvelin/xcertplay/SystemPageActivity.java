/*
 * Launches a system screen whose Intent is carried as a parcelable extra, then closes itself once
 * the user returns. The left flag records that the activity was paused after that launch; it
 * survives recreation through the saved state and makes onResume finish. If there is no target or
 * it fails to start, a toast tells the user to use the car's settings app and the activity
 * finishes at once.
 */
package com.evvelin.xcertplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import com.carup.car.R;
import com.evvelin.xcertplay.compat.RealApi;

public final class SystemPageActivity extends Activity {
    /**
     * Only set in onPause. The first onResume right after onCreate therefore still sees false, and
     * only a resume after the launched page covered this one finishes it.
     */
    public boolean left;

    @Override
    public final void finish() {
        super.finish();
        // Passing 0 and 0 removes the closing animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Throwable th;
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.left = savedInstanceState.getBoolean("left");
        } else {
            this.left = false;
        }
        // The system page is opened only on a fresh start, not on recreation
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = Companion.targetOf(getIntent());
        if (intent != null) {
            try {
                startActivity(intent);
                // th stays null only when startActivity returned normally. A failure is logged by
                // class name and falls through to the toast.
                th = null;
            } catch (Throwable th2) {
                th = th2;
            }
            if (th != null) {
                Log.w("xcertplay-boot", "system page did not start: " + th.getClass().getSimpleName());
            }
            if (th == null) {
                return;
            }
        }
        Toast.makeText(this, getString(R.string.open_this_setting_from_your_car_s_settings_app), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("left", this.left);
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.left = true;
    }

    // Close once the user comes back from the opened page
    @Override
    public final void onResume() {
        super.onResume();
        if (this.left) {
            finish();
        }
    }

    public static abstract class Companion {
        /**
         * Reads the SYSTEM_PAGE extra, using the typed getParcelableExtra overload when
         * RealApi.SDK_INT is 33 or higher. It returns null for a null source, a missing extra or
         * any exception while reading.
         */
        public static Intent targetOf(Intent source) {
            Intent standalone;
            try {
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
                standalone = null;
            }
            return standalone;
        }
    }
}
