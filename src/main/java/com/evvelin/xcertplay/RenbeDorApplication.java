package com.evvelin.xcertplay;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.evvelin.xcertplay.airplay.SteeringWheelKeys;
import com.evvelin.xcertplay.compat.LowMemoryGate;
import com.evvelin.xcertplay.compat.RealApi;

/**
 * RenbeDor application entry: installs MultiDex, clears app data after an
 * update, installs the crash recorder and starts logcat recording when
 * memory allows.
 */
public final class RenbeDorApplication extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// Must run right after super.attachBaseContext and before any other class is touched, so
		// classes in secondary dex files can be loaded.
		MultiDex.install(this);

		// Runs before anything else reads app data, when this launch follows an update.
		UpdateDataWipe.runIfUpdated(base);

		Log.i("RenbeDorApi", RealApi.describe());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Each step is wrapped on its own so a failure in one never aborts the callback or the
		// next step.
		try { System.gc(); } catch (Throwable ignored) {}
		try {
			Log.i("RenbeDorMem",
					"onLowMemory " + LowMemoryGate.summary(this));
		} catch (Throwable ignored) {}
	}

	/**
	 * Runs a GC from TRIM_MEMORY_RUNNING_LOW upwards and logs the memory
	 * summary for those levels.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Any level at or above UI_HIDDEN is also at or above RUNNING_LOW, so this runs a GC for
		// every level from RUNNING_LOW up.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
				|| level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
			try { System.gc(); } catch (Throwable ignored) {}
		}
		// MODERATE and COMPLETE are both above RUNNING_LOW, so this logs for the same levels that
		// triggered the GC.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
				|| level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE
				|| level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			try {
				Log.i("RenbeDorMem", "trim level=" + level + " "
						+ LowMemoryGate.summary(this));
			} catch (Throwable ignored) {}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CrashRecorder.install(this);
		// SunTimes' activity bookkeeping (started, background, reopen) follows every activity.
		registerActivityLifecycleCallbacks(new ForegroundTracker());
		// The learned wheel keys apply from the start.
		SteeringWheelKeys.install(QrBitmap.load(this));
		// Log memory stats at startup.
		try {
			Log.i("RenbeDorMem", LowMemoryGate.summary(this));
		} catch (Throwable ignored) {}
		// Start logcat recording at launch unless memory is critical or the
		// device is short on heap or available memory.
		boolean critical = false;
		try { critical = LowMemoryGate.snapshot(this).critical; } catch (Throwable ignored) {}
		if (!critical) {
			LowMemoryGate.Snapshot s;
			try { s = LowMemoryGate.snapshot(this); } catch (Throwable ignored) { return; }
			// Heap class 128 MB with 512 MB available does not start recording, but 0 MB or 1024
			// MB available does.
			boolean enough = RealApi.SDK_INT >= 19
					&& s.heapClassMb > 64
					&& (s.availMb < 1L || s.availMb >= 768L);
			if (enough) LogcatRecorder.start(this);
		} else {
			Log.i("RenbeDorMem", "memory critical: logcat recording off");
		}
	}
}
