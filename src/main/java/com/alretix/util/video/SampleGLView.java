package com.alretix.util.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Surface of the camera preview (the CameraRecorder sets its renderer). A touch reports the
 * point and the view's size to the TouchListener, which uses it as the focus point.
 */
public class SampleGLView extends GLSurfaceView {

    public interface TouchListener {
        void onTouch(MotionEvent event, int width, int height);
    }

    private TouchListener touchListener;

    public SampleGLView(Context context) {
        this(context, null);
    }

    public SampleGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onTouch(event, getWidth(), getHeight());
            return true;
        }
        return super.onTouchEvent(event);
    }
}
