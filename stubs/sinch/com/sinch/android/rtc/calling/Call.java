package com.sinch.android.rtc.calling;

/** Stand-in for Sinch's Call: one side of a call between two clients. */
public interface Call {

    String getCallId();

    String getRemoteUserId();

    void answer();

    void hangup();

    void addCallListener(CallListener listener);

    void removeCallListener(CallListener listener);

    CallDetails getDetails();
}
