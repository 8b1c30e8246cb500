package com.sinch.android.rtc;

/** Stand-in for Sinch's SinchClientListener. */
public interface SinchClientListener {

    void onClientStarted(SinchClient client);

    void onClientStopped(SinchClient client);

    void onClientFailed(SinchClient client, SinchError error);

    void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration clientRegistration);

    void onLogMessage(int level, String area, String message);
}
