package com.alretix.util.video.camerarecorder;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/** Collects the settings of a CameraRecorder; build() opens the camera and starts the preview. */
public class CameraRecorderBuilder {

    private final Activity activity;
    private final GLSurfaceView glSurfaceView;
    private CameraRecordListener listener;
    private boolean lowQuality = true;
    private LensFacing lensFacing = LensFacing.BACK;

    /** glSurfaceView shows the preview; it must not have a renderer yet. Null records unseen. */
    public CameraRecorderBuilder(Activity activity, GLSurfaceView glSurfaceView) {
        this.activity = activity;
        this.glSurfaceView = glSurfaceView;
    }

    public CameraRecorderBuilder cameraRecordListener(CameraRecordListener listener) {
        this.listener = listener;
        return this;
    }

    /** true records 480p, false 720p (or the nearest the camera offers). */
    public CameraRecorderBuilder setLowQuality(boolean lowQuality) {
        this.lowQuality = lowQuality;
        return this;
    }

    public CameraRecorderBuilder lensFacing(LensFacing lensFacing) {
        this.lensFacing = lensFacing;
        return this;
    }

    public CameraRecorder build() {
        return new CameraRecorder(activity, glSurfaceView, listener, lowQuality, lensFacing);
    }
}
