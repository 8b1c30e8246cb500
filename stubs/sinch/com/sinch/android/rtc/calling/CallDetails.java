package com.sinch.android.rtc.calling;

/** Stand-in for Sinch's CallDetails. */
public interface CallDetails {

    CallEndCause getEndCause();

    boolean isVideoOffered();
}
