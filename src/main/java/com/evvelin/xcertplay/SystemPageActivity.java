package com.evvelin.xcertplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.carup.car.R;

import kotlin.Result;
import kotlin.Result$Failure;
import kotlin.Unit;

/**
 * Opens the system page carried in the launching intent, then closes once the user returns from
 * it.
 */
public final class SystemPageActivity extends Activity {
    public boolean left;

    @Override
    public final void finish() {
        super.finish();
        // Passing 0, 0 closes without a transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Object startActivity;
        Throwable th;
        super.onCreate(savedInstanceState);
        // Restoring left lets a recreated instance still close on resume after the user has left.
        if (savedInstanceState != null) {
            this.left = savedInstanceState.getBoolean("left");
        } else {
            this.left = false;
        }
        // The system page is opened only on a fresh start, not on recreation
        if (savedInstanceState != null) {
            return;
        }
        // Null when the extra is absent or unreadable. Then only the toast shows and the activity
        // finishes.
        Intent intent = SystemPageActivity$Companion.targetOf$common_release(getIntent());
        if (intent != null) {
            try {
                startActivity(intent);
                startActivity = Unit.INSTANCE;
            } catch (Throwable th2) {
                startActivity = new Result$Failure(th2);
            }
            th = Result.exceptionOrNull_impl(startActivity);
            if (th != null) {
                Log.w("xcertplay-boot", "system page did not start: " + th.getClass().getSimpleName());
            }
            // On success it stays open. onPause sets left when the page covers it, and the next
            // onResume finishes it.
            if (!(startActivity instanceof Result$Failure)) {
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
}
