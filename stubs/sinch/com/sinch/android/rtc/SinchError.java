package com.sinch.android.rtc;

/** Stand-in for Sinch's SinchError. */
public interface SinchError {

    String getMessage();
}
