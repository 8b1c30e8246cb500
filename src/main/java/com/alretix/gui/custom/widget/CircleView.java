/*
 * Draws a filled disc and an outline ring of the same radius, centred in the padded content area.
 * Both paints start out gray, and the outline is 2 dp wide. Each setter recolours one paint and
 * invalidates, so the next onDraw uses the new colour.
 */
package com.alretix.gui.custom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with an outline, centred in the view.
 */
public class CircleView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The stroke width is 2 dp converted to pixels by screen density, e.g. 4 px at density 2.
        strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        strokePaint.setColor(Color.DKGRAY);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // A stroke is centred on its path, so the radius is shrunk by half the stroke width to
        // keep the outer edge of the ring inside the content area. Example: a 48x40 px area with a
        // 4 px stroke gives 40/2 - 2 = 18.
        float radius = Math.min(width, height) / 2f - strokePaint.getStrokeWidth() / 2f;
        // A zero or negative radius, as with a very small or unmeasured view, draws nothing.
        if (radius <= 0) return;
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // The fill is drawn first, so the outline lies on top of it.
        canvas.drawCircle(cx, cy, radius, strokePaint);
    }
}
