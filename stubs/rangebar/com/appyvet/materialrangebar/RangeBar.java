/*
 * Drawing is one line, a pin and its label, and a touch only moves the pin; unlike
 * MaterialRangeBar, no change listener is told, and tick bounds leaving fewer than two ticks are
 * not refused.
 */
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for MaterialRangeBar's RangeBar, single pin: ticks from tickStart to tickEnd one apart, a pin moved by
 * index or by touch, and the pin's label asked of the OnRangeBarTextListener.
 */
public class RangeBar extends View {

    /** Stand-in for RangeBar.OnRangeBarTextListener. */
    public interface OnRangeBarTextListener {
        String getPinValue(RangeBar rangeBar, int tickIndex);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float tickStart = 0;
    private float tickEnd = 5;
    private int pinIndex;
    private String pinText = "";
    private OnRangeBarTextListener pinTextListener;

    public RangeBar(Context context) {
        super(context);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getTickStart() {
        return tickStart;
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        pinIndex = Math.min(pinIndex, tickCount() - 1);
        invalidate();
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        pinIndex = Math.min(pinIndex, tickCount() - 1);
        invalidate();
    }

    public void setPinTextListener(OnRangeBarTextListener listener) {
        pinTextListener = listener;
    }

    public void setSeekPinByIndex(int index) {
        if (index < 0 || index >= tickCount()) {
            throw new IllegalArgumentException("Pin index " + index + " is out of bounds");
        }
        pinIndex = index;
        updatePin();
    }

    /**
     * Ticks are always one apart here, while MaterialRangeBar divides the span by its tick
     * interval.
     */
    private int tickCount() {
        return (int) (tickEnd - tickStart) + 1;
    }

    private void updatePin() {
        pinText = pinTextListener != null ? pinTextListener.getPinValue(this, pinIndex)
                : String.valueOf(tickStart + pinIndex);
        invalidate();
    }

    private float padding() {
        return 16 * getResources().getDisplayMetrics().density;
    }

    private float tickX(int index) {
        int count = tickCount();
        float width = getWidth() - 2 * padding();
        return padding() + (count > 1 ? width * index / (count - 1) : 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePin();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int count = tickCount();
        float width = getWidth() - 2 * padding();
        int index = width > 0 && count > 1 ? Math.round((event.getX() - padding()) / width * (count - 1)) : 0;
        index = Math.max(0, Math.min(count - 1, index));
        if (index != pinIndex) setSeekPinByIndex(index);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float y = getHeight() * 0.7f;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(tickX(0), y, tickX(tickCount() - 1), y, paint);
        paint.setColor(Color.rgb(0x00, 0x96, 0x88));
        canvas.drawCircle(tickX(pinIndex), y, 8 * density, paint);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(pinText, tickX(pinIndex), y - 14 * density, paint);
    }
}
