/*
 * Draws edge fades over the cluster area described by a DiLink51ClusterLayout plan, using the
 * view's background colour. When the plan is a full map, it paints four gradients inside the plan
 * rectangle. The top and bottom bands fade between the background and a fully transparent copy of
 * it. The left and right 460-pixel bands fade from a partly opaque copy to transparent, and no
 * other plan draws anything.
 */
package com.evvelin.xcertplay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.util.Objects;

public final class InstrumentContrastView extends View {
    public final int background;
    public final DiLink51ClusterLayout.Plan plan;
    public final Paint paint;

    public InstrumentContrastView(Context context, DiLink51ClusterLayout.Plan plan, int background) {
        super(context);
        this.plan = plan;
        this.background = background;
        this.paint = new Paint();
    }

    /**
     * Fills one rectangle with a gradient from colour startColor to endColor along (x0,y0)-(x1,y1);
     * CLAMP holds the end colours beyond that line.
     */
    public static final void fade(InstrumentContrastView view, Canvas canvas, float x0, float y0, float x1, float y1, int startColor, int endColor, float left, float top, float right, float bottom) {
        Paint paint = view.paint;
        paint.setShader(new LinearGradient(x0, y0, x1, y1, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, paint);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Objects.requireNonNull(canvas, "canvas");
        super.onDraw(canvas);
        DiLink51ClusterLayout.Plan plan = this.plan;
        float f = plan.left;
        float f2 = plan.top;
        float f3 = plan.width + f;
        float f4 = plan.height + f2;
        int i = this.background;
        // For example, a background of 0xFF101820 gives i2 = 0x00101820, the same colour at alpha
        // 0, and i3 = 0xD2101820, the same colour at alpha 0xD2.
        int i2 = i & 16777215;
        int i3 = i2 | 0xd2000000;
        if (plan.fullMap) {
            fade(this, canvas, f, f2, f, f2 + 64, i, i2, f, f2, f3, f2 + 64);
            fade(this, canvas, f, f4 - 48, f, f4, i2, this.background, f, f4 - 48, f3, f4);
            fade(this, canvas, f, f2, f + 460, f2, i3, i2, f, f2, f + 460, f4);
            fade(this, canvas, f3 - 460, f2, f3, f2, i2, i3, f3 - 460, f2, f3, f4);
        }
        // Removes the last gradient from the shared paint once drawing ends.
        this.paint.setShader(null);
    }
}
