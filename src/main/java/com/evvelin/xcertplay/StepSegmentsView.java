/*
 * Draws a horizontal bar of equal rounded segments, one per step in the assigned Segments. Each
 * segment's colour comes from its mark when one exists, otherwise from its position relative to
 * the current step and the stuck flag.
 */
package com.evvelin.xcertplay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.core.view.ViewCompat;

import kotlin.collections.CollectionsKt;

public final class StepSegmentsView extends View {
    /**
     * Nothing is drawn while this is null.
     */
    public ConnectionUi.Segments segments;
    /**
     * Flag 1 is anti-aliasing, which smooths the rounded ends. The paint and rect are reused for
     * every segment.
     */
    public final Paint paint = new Paint(1);
    public final RectF rect = new RectF();

    public StepSegmentsView(ComponentActivity activity) {
        super(activity);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        ConnectionUi.Segments it = this.segments;
        if (it != null) {
            // The gap is 4 dp converted to pixels.
            float gap = getResources().getDisplayMetrics().density * ((float) 4);
            int count = it.count;
            // Example: width 320, four segments, gap 8 px gives (320 - 24) / 4 = 74 px each.
            float segmentWidth = (((float) getWidth()) - (((float) (count - 1)) * gap)) / ((float) count);
            // A radius of half the height makes each segment pill-shaped.
            float corner = ((float) getHeight()) / 2.0f;
            for (int i = 1; i <= count; i++) {
                // getOrNull yields null when marks is shorter than count, so those steps fall
                // through to position-based colouring.
                ConnectionSteps.Mark mark = (ConnectionSteps.Mark) CollectionsKt.getOrNull(it.marks, i - 1);
                // An explicit mark wins. Otherwise earlier steps are good, the current step is bad
                // when stuck and accent when not, and later steps use the divider colour.
                this.paint.setColor(mark == ConnectionSteps.Mark.NO_EVIDENCE ? Glass.current.muted : mark == ConnectionSteps.Mark.NOT_APPLICABLE ? Glass.current.divider : mark == ConnectionSteps.Mark.DONE ? Glass.current.good : i < it.current ? Glass.current.good : i == it.current ? it.stuck ? Glass.current.bad : Glass.current.accent : Glass.current.divider);
                float left = (segmentWidth + gap) * (i - 1);
                // Mirror the segment order in right-to-left layouts
                if (ViewCompat.getLayoutDirection(this) == 1) {
                    left = (getWidth() - left) - segmentWidth;
                }
                this.rect.set(left, 0.0f, left + segmentWidth, getHeight());
                canvas.drawRoundRect(this.rect, corner, corner, this.paint);
            }
        }
    }
}
