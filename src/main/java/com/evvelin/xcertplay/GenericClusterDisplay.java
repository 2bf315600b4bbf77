package com.evvelin.xcertplay;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;
import android.view.Display;

import kotlin.jvm.internal.Intrinsics;

/**
 * Types for driving a secondary instrument-cluster display: discovered
 * candidates, the persisted choice, and a context adapted to the display's
 * metrics.
 */
public final class GenericClusterDisplay {

	/** A secondary display found during discovery, with its size and density. */
	public static final class Candidate {
		public final int id; public final String name; public final int width; public final int height;
		public final float xdpi; public final int densityDpi; public final int rotation;
		public Candidate(int id, String name, int width, int height,
				float xdpi, int densityDpi, int rotation) {
			this.id = id; this.name = name; this.width = width; this.height = height;
			this.xdpi = xdpi; this.densityDpi = densityDpi; this.rotation = rotation;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Candidate)) return false;
			Candidate other = (Candidate) o;
			return id == other.id
					&& Intrinsics.areEqual(name, other.name)
					&& width == other.width
					&& height == other.height
					&& Float.compare(xdpi, other.xdpi) == 0
					&& densityDpi == other.densityDpi
					&& rotation == other.rotation;
		}

		@Override
		public int hashCode() {
			int result = id;
			// Hashes the same fields as equals, using floatToIntBits for xdpi to agree with
			// Float.compare.
			result = result * 31 + name.hashCode();
			result = result * 31 + width;
			result = result * 31 + height;
			result = result * 31 + Float.floatToIntBits(xdpi);
			result = result * 31 + densityDpi;
			result = result * 31 + rotation;
			return result;
		}

		/** True when the names match and the size matches in either orientation. */
		public boolean matches(Choice choice) {
			// id, dpi and rotation are ignored, so a stored Choice still matches after the display
			// id changes.
			if (!Intrinsics.areEqual(name, choice.name)) return false;
			// Orientation-agnostic: a 1920x720 candidate matches a 720x1920 choice.
			return (width == choice.width && height == choice.height)
					|| (width == choice.height && height == choice.width);
		}

		@Override
		public String toString() {
			return "Candidate(id=" + id + ", name=" + name + ", width=" + width
					+ ", height=" + height + ", xdpi=" + xdpi
					+ ", densityDpi=" + densityDpi + ", rotation=" + rotation + ")";
		}
	}

	/** The persisted display selection: name plus size. */
	public static final class Choice {
		public final String name; public final int width; public final int height;
		public Choice(String name, int width, int height) {
			this.name = name; this.width = width; this.height = height;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Choice)) return false;
			Choice other = (Choice) o;
			return Intrinsics.areEqual(name, other.name)
					&& width == other.width
					&& height == other.height;
		}

		@Override
		public int hashCode() {
			return (name.hashCode() * 31 + width) * 31 + height;
		}

		@Override
		public String toString() {
			return "Choice(name=" + name + ", width=" + width + ", height=" + height + ")";
		}
	}

	/**
	 * Context whose display contexts report the target display's metrics. If
	 * the plain display context reports another size or density, a
	 * configuration context sized for the display is returned instead, but
	 * only when that one reports the display's real metrics.
	 */
	public static final class PresentationContext extends ContextWrapper {
		public PresentationContext(Activity base) { super(base); }

		@Override
		public Context createDisplayContext(Display display) {
			@SuppressWarnings("hiding")
			Context base = super.createDisplayContext(display);
			DisplayMetrics want = new DisplayMetrics();
			display.getMetrics(want);
			DisplayMetrics have = base.getResources().getDisplayMetrics();
			// If the plain display context already reports the display's real width, height and
			// density, use it unchanged.
			if (have.widthPixels == want.widthPixels
					&& have.heightPixels == want.heightPixels
					&& have.densityDpi == want.densityDpi) {
				return base;
			}
			Context adapted;
			try {
				// A failure here falls through to returning the plain display context.
				adapted = base.createConfigurationContext(
						Appearance.sizeConfiguration(base, display));
			} catch (Throwable e) {
				adapted = null;
			}
			if (adapted != null) {
				DisplayMetrics got = new DisplayMetrics();
				display.getMetrics(got);
				DisplayMetrics actual = adapted.getResources().getDisplayMetrics();
				// Keep the adapted context only if it reports the display's metrics; otherwise it
				// gains nothing over base.
				if (actual.widthPixels == got.widthPixels
						&& actual.heightPixels == got.heightPixels
						&& actual.densityDpi == got.densityDpi) {
					return adapted;
				}
			}
			// The result is never null: callers get base whenever adaptation fails or mismatches.
			return base;
		}
	}
}
