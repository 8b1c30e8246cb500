package com.sinch.android.rtc.video;

import android.view.View;

/** Stand-in for Sinch's VideoController: the local and remote video are plain Android views. */
public interface VideoController {

    void setResizeBehaviour(VideoScalingType type);

    View getLocalView();

    View getRemoteView();

    void toggleCaptureDevicePosition();
}
