package com.sinch.android.rtc.calling;

/** Stand-in for Sinch's CallClient: places video calls and looks calls up by id. */
public interface CallClient {

    Call callUserVideo(String userId);

    Call getCall(String callId);

    void addCallClientListener(CallClientListener listener);

    void removeCallClientListener(CallClientListener listener);
}
