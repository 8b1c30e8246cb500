package com.sinch.android.rtc.calling;

/** Stand-in for Sinch's CallClientListener. */
public interface CallClientListener {

    void onIncomingCall(CallClient callClient, Call call);
}
