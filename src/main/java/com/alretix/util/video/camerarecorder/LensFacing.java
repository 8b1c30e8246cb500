package com.alretix.util.video.camerarecorder;

import android.hardware.Camera;

/** Which camera records: the one on the back or the one facing the user. */
public enum LensFacing {
    FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT),
    BACK(Camera.CameraInfo.CAMERA_FACING_BACK);

    final int facing;

    LensFacing(int facing) {
        this.facing = facing;
    }
}
