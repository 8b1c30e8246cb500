/*
 * Keeps the crop window in two forms: cropShare, as shares (0..1) of the bitmap, which survives
 * size changes, and cropRect, in view pixels, which layoutImage derives from cropShare whenever
 * the bitmap, padding ratio or view size changes. Touch handling edits cropRect directly and then
 * writes it back into cropShare, so both stay in step. getCroppedImage reads only cropShare and
 * maps it onto the bitmap's pixels. Until the view has a size, both rects are empty and touches
 * are declined.
 */
package com.alretix.util.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted in the view with a crop window over it. Dragging near a corner resizes
 * the window, dragging inside moves it; the window stays within the image.
 */
public class CropImageView extends View {

    /**
     * OFF never draws the thirds lines, ON always does, and ON_TOUCH only while a drag is in
     * progress.
     */
    public enum Guidelines { OFF, ON_TOUCH, ON }

    /**
     * Values of dragging besides the corner indices 0..3 that pick returns.
     */
    private static final int CORNER_NONE = -1, CORNER_MOVE = 4;

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * How close, in pixels (24dp), a touch must land to a corner to grab it.
     */
    private final float touchRadius;
    /**
     * Smallest side, in pixels (40dp), a resize may leave; drag caps it by the image's smaller
     * side.
     */
    private final float minSize;

    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private float paddingRatio = 0.1f;
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    /** The crop window as shares of the bitmap's width and height, so it holds before layout. */
    private final RectF cropShare = new RectF();
    /**
     * Set on touch down and cleared on up or cancel; onDraw reads it for ON_TOUCH guidelines.
     */
    private int dragging = CORNER_NONE;
    /**
     * Previous pointer position, used only when moving the whole window by the change since the
     * last event.
     */
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minSize = 40 * density;
        // Alpha 0xAA (170 of 255) darkens the image outside the crop window by about two thirds.
        shadePaint.setColor(0xAA000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(0x88FFFFFF);
        guidePaint.setStrokeWidth(density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A new bitmap restarts the window at the current padding ratio.
        resetCropWindow();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setInitialCropWindowPaddingRatio(float ratio) {
        // Capping at 0.45 keeps left below right: at 0.45 the window is the middle tenth each way,
        // while 0.5 would make it empty; 0.6 becomes 0.45, -0.2 becomes 0.
        this.paddingRatio = Math.max(0f, Math.min(ratio, 0.45f));
        resetCropWindow();
        invalidate();
    }

    /** The part of the original bitmap under the crop window, at the bitmap's resolution. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Example: a 1000x800 bitmap with shares 0.1..0.9 gives left 100, top 80, width 800,
        // height 640.
        int left = clamp(Math.round(cropShare.left * w), 0, w - 1);
        int top = clamp(Math.round(cropShare.top * h), 0, h - 1);
        // The upper bound w - left keeps left + width within the bitmap so createBitmap never
        // reads outside it; the lower bound keeps at least one pixel.
        int width = clamp(Math.round(cropShare.width() * w), 1, w - left);
        int height = clamp(Math.round(cropShare.height() * h), 1, h - top);
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    private void resetCropWindow() {
        // layoutImage then recomputes cropRect from the new shares, or leaves it empty when the
        // view has no size yet.
        cropShare.set(paddingRatio, paddingRatio, 1f - paddingRatio, 1f - paddingRatio);
        layoutImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputing from cropShare keeps the window at the same place on the image when the view
        // is resized.
        layoutImage();
    }

    /** Fits the image in the view and places the crop window over it. */
    private void layoutImage() {
        // The view's padding is left free, so the image is fitted inside the padded area.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            imageRect.setEmpty();
            cropRect.setEmpty();
            return;
        }
        // The smaller ratio fits the whole image; a 2000x1000 bitmap in a 1000x1000 area scales by
        // 0.5 to 1000x500, centred with top 250.
        float scale = Math.min(viewWidth / (float) bitmap.getWidth(), viewHeight / (float) bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (viewWidth - width) / 2f;
        float top = getPaddingTop() + (viewHeight - height) / 2f;
        imageRect.set(left, top, left + width, top + height);
        cropRect.set(left + cropShare.left * width, top + cropShare.top * height,
                left + cropShare.right * width, top + cropShare.bottom * height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty imageRect means no layout yet, so there is nothing to place.
        if (bitmap == null || imageRect.isEmpty()) return;
        canvas.drawBitmap(bitmap, null, imageRect, imagePaint);

        // Top and bottom strips span the image's full width, while the side strips cover only the
        // window's height, so the four never overlap and the shade stays even.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);

        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && dragging != CORNER_NONE)) {
            float thirdW = cropRect.width() / 3f;
            float thirdH = cropRect.height() / 3f;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(cropRect.left + thirdW * i, cropRect.top, cropRect.left + thirdW * i, cropRect.bottom, guidePaint);
                canvas.drawLine(cropRect.left, cropRect.top + thirdH * i, cropRect.right, cropRect.top + thirdH * i, guidePaint);
            }
        }
        canvas.drawRect(cropRect, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Declining the touch when no window is laid out lets it reach other views.
        if (cropRect.isEmpty()) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = pick(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                // Returning false on a miss means this view gets no further events for the
                // gesture.
                return dragging != CORNER_NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragging == CORNER_NONE) return false;
                drag(x, y);
                // Writes the edited window back as shares; with an image drawn from 0 and 1000
                // wide, a left edge at 250 becomes 0.25.
                cropShare.set((cropRect.left - imageRect.left) / imageRect.width(),
                        (cropRect.top - imageRect.top) / imageRect.height(),
                        (cropRect.right - imageRect.left) / imageRect.width(),
                        (cropRect.bottom - imageRect.top) / imageRect.height());
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the drag hides ON_TOUCH guidelines on the next draw.
                dragging = CORNER_NONE;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /** 0..3 = corner (top-left, top-right, bottom-right, bottom-left), CORNER_MOVE = inside. */
    private int pick(float x, float y) {
        // The corner order matches the case numbers in drag.
        float[][] corners = {
                {cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        for (int i = 0; i < corners.length; i++) {
            // Corners are tested before the inside test, so a touch near a corner resizes instead
            // of moving; on a small window the first corner in range wins.
            if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= touchRadius) return i;
        }
        return cropRect.contains(x, y) ? CORNER_MOVE : CORNER_NONE;
    }

    private void drag(float x, float y) {
        // The cap keeps each clamp's bounds from crossing when the image is drawn smaller than
        // minSize.
        float min = Math.min(minSize, Math.min(imageRect.width(), imageRect.height()));
        switch (dragging) {
            case CORNER_MOVE:
                // The shift is clamped so the window stays on the image; with the window's left 10
                // px right of the image's, a dx of -30 becomes -10.
                float dx = clamp(x - lastX, imageRect.left - cropRect.left, imageRect.right - cropRect.right);
                float dy = clamp(y - lastY, imageRect.top - cropRect.top, imageRect.bottom - cropRect.bottom);
                cropRect.offset(dx, dy);
                break;
            case 0:
                // The moved corner may not pass the image's edge, nor come within min of the
                // opposite edge; cases 1 to 3 apply the same rule to their own corner.
                cropRect.left = clamp(x, imageRect.left, cropRect.right - min);
                cropRect.top = clamp(y, imageRect.top, cropRect.bottom - min);
                break;
            case 1:
                cropRect.right = clamp(x, cropRect.left + min, imageRect.right);
                cropRect.top = clamp(y, imageRect.top, cropRect.bottom - min);
                break;
            case 2:
                cropRect.right = clamp(x, cropRect.left + min, imageRect.right);
                cropRect.bottom = clamp(y, cropRect.top + min, imageRect.bottom);
                break;
            case 3:
                cropRect.left = clamp(x, imageRect.left, cropRect.right - min);
                cropRect.bottom = clamp(y, cropRect.top + min, imageRect.bottom);
                break;
        }
    }

    /**
     * Math.max is applied last, so when min exceeds max the result is min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Same order as the float version: when min exceeds max, min is returned.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
