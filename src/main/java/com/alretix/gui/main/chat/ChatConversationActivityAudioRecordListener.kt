/*
 * Implements the three audio recording listener callbacks for recording start, error and finish,
 * and each one takes no action.
 */
package com.alretix.gui.main.chat

import com.alretix.util.audiorecord.AudioRecording

class ChatConversationActivityAudioRecordListener : AudioRecording.OnAudioRecordListener {
    override fun onRecordingStarted() {

    }

    override fun onError(errorCode: Int) {

    }

    override fun onRecordFinished() {

    }
}
