/*
 * Paints a filled circle in one colour with a string centred on it in white light sans-serif,
 * sized anew from whatever bounds it is drawn into. The builder only forwards text and colour to
 * the private constructor. Alpha reaches both paints, the colour filter only the circle's, and
 * each change asks for a redraw.
 */
package com.alretix.util.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A coloured circle with a short text (initials) centred on it in white. It has no intrinsic
 * size, so it fills the bounds it is given.
 */
public class TextDrawable extends Drawable {

    private final String text;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color) {
        // Null text becomes the empty string, so draw never hands null to drawText.
        this.text = text == null ? "" : text;
        circlePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Half the shorter side: bounds of 120x80 give radius 40, so the circle touches only the
        // top and bottom edges.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // The text size follows the radius, so a 40 px radius gives 40 px text and the initials
        // scale with the circle.
        textPaint.setTextSize(radius);
        // The baseline sits half the glyphs' height below the centre.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
