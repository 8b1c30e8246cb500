package com.sinch.android.rtc;

/** Stand-in for Sinch's AudioController: speaker and microphone through Android's AudioManager. */
public interface AudioController {

    void enableSpeaker();

    void disableSpeaker();

    void mute();

    void unmute();
}
