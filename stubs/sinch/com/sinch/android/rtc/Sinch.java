package com.sinch.android.rtc;

/** Stand-in for the Sinch SDK's entry point (com.sinch.android.rtc.Sinch): hands out client builders. */
public final class Sinch {

    private Sinch() {
    }

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
