package com.alretix.util.video.camerarecorder;

/** Events of a CameraRecorder. All arrive on the recorder's camera thread, not the UI thread. */
public interface CameraRecordListener {

    /** Once the camera is open: whether it has a torch. */
    void onGetFlashSupport(boolean flashSupport);

    void onRecordStart();

    /** After stop() has closed a recording: the file is complete. */
    void onRecordComplete();

    void onError(Exception exception);

    /** After release(): the camera is closed and the camera thread has ended. */
    void onCameraThreadFinish();
}
