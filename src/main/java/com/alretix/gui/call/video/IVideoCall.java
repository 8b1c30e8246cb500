/*
 * Declares the actions of a video call: answering, cancelling, hanging up, and switching mute and
 * speaker.
 */
package com.alretix.gui.call.video;

public interface IVideoCall {

    void answer();

    void cancel();

    void hangout();

    void toggleMute(boolean isMute);

    void toggleSpeaker(boolean isSpeaker);

}
