package com.sinch.android.rtc.video;

/** Stand-in for Sinch's VideoScalingType. */
public enum VideoScalingType {
    ASPECT_FILL
}
