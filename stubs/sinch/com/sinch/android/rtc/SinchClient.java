package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.video.VideoController;

/** Stand-in for Sinch's SinchClient interface (a client started for one user id). */
public interface SinchClient {

    void setSupportCalling(boolean supportCalling);

    void startListeningOnActiveConnection();

    void stopListeningOnActiveConnection();

    void addSinchClientListener(SinchClientListener listener);

    void removeSinchClientListener(SinchClientListener listener);

    CallClient getCallClient();

    VideoController getVideoController();

    AudioController getAudioController();

    void start();

    boolean isStarted();

    void terminate();
}
