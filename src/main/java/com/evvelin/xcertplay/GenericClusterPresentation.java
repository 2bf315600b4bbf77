/*
 * Shows a video stream fullscreen on a secondary display: a black root holds an AspectFitFrame
 * built from the stream size with a SurfaceView inside, and a white centred label is layered on
 * top. The surface callbacks pass the current Surface to onSurface on creation and on every
 * change, and null on destruction, so the consumer must stop drawing once it gets null. Window
 * focus changes are forwarded to onFocus when it is set.
 */
package com.evvelin.xcertplay;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.carup.car.R;
import com.evvelin.xcertplay.compat.RealApi;

/**
 * Fullscreen presentation on a secondary display: the video surface is
 * aspect-fitted to the stream size on a black background, with a centred
 * "waiting for map" label on top.
 */
public final class GenericClusterPresentation extends Presentation {
	/**
	 * Stream dimensions, passed to AspectFitFrame and written to the startup log line.
	 */
	public final int streamWidth, streamHeight;
	public final kotlin.jvm.functions.Function1 onSurface;
	/** Told when this presentation gains (true) or loses (false) the window focus; may be null. */
	public kotlin.jvm.functions.Function1 onFocus;

	public GenericClusterPresentation(GenericClusterDisplay.PresentationContext ctx,
			Display d,
			int streamWidth, int streamHeight, kotlin.jvm.functions.Function1 onSurface) {
		super(ctx, d);
		this.streamWidth = streamWidth;
		this.streamHeight = streamHeight;
		this.onSurface = onSurface;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context dctx = getContext();

		FrameLayout root = new FrameLayout(dctx);
		root.setBackgroundColor(Color.BLACK);

		AspectFitFrame box = new AspectFitFrame(getContext(), streamWidth, streamHeight);
		SurfaceView sv = new SurfaceView(getContext());
		sv.getHolder().addCallback(new SurfaceHolder.Callback() {
			// Hands the surface to onSurface while it exists, null once it is gone.
			@Override public void surfaceCreated(SurfaceHolder h) {
				onSurface.invoke(h.getSurface());
			}
			@Override public void surfaceChanged(SurfaceHolder h, int fmt, int w, int hh) {
				onSurface.invoke(h.getSurface());
			}
			@Override public void surfaceDestroyed(SurfaceHolder h) {
				onSurface.invoke(null);
			}
		});
		box.addView(sv, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(box, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.Gravity.CENTER));

		Display presentationDisplay = getDisplay();
		Point size = new Point();
		// From API 17 the real size is read, which includes system decoration areas; older devices
		// fall back to getSize.
		int sdkInt = RealApi.SDK_INT;
		if (sdkInt >= 17) {
			presentationDisplay.getRealSize(size);
		} else {
			presentationDisplay.getSize(size);
		}
		final int minDim = Math.min(size.x, size.y);
		// Clamped to at least 1 so a display reporting zero size still yields a positive base for
		// the text size.
		final int labelW = minDim < 1 ? 1 : minDim;
		float sp = labelW * 0.055f;
		// Text size is 5.5% of the shorter side, clamped to 14..48 px: a 800x480 display gives 480
		// * 0.055 = 26.4 px, 1920x720 gives 39.6 px, and a 200 px side gives 11, raised to 14.
		float labelPx = (float) java.lang.Math.min(java.lang.Math.max(sp, (float) 14), (float) 48);
		TextView label = new TextView(getContext());
		label.setText(label.getContext().getString(R.string.cluster_waiting_for_map));
		label.setTextColor(Color.WHITE);
		label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, labelPx);
		label.setGravity(android.view.Gravity.CENTER);
		label.setMaxLines(3);
		// Padding is 6% of the shorter side, truncated to int: 480 gives 28 px, not 28.8.
		int padPx = (int) (Math.min(size.x, size.y) * 0.06f);
		label.setPadding(padPx, padPx, padPx, padPx);
		// Set only here, so waitingLabel stays null until onCreate has run.
		waitingLabel = label;
		root.addView(label, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.Gravity.CENTER));

		setContentView(root);

		String line = "generic cluster presentation"
				+ " display=" + getDisplay().getDisplayId()
				+ " " + size.x + "x" + size.y
				+ " stream=" + streamWidth + "x" + streamHeight;
		android.util.Log.i("DiPlay-Cluster", line);
	}

	// Centred "waiting for map" label shown over the video surface.
	public TextView waitingLabel;


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// onFocus is optional, so the call is skipped when it is null.
		if (onFocus != null) onFocus.invoke(hasFocus);
	}
}
