/*
 * Exposes audio call controls of a SipService to components bound to it. Each public method logs
 * its name, and the value it sets where it has one, then forwards the call to the matching action
 * method of the service passed to the constructor.
 */
package com.alretix.service.binder

import android.os.Binder
import android.util.Log
import com.alretix.core.utility.Callback
import com.alretix.service.SipService
import com.alretix.util.AppUtil

class AudioCallBinder(private val service: SipService) : Binder() {

    /**
     * Writes to the "#AudioBind" tag only when network logging is enabled.
     */
    private fun debugLog(text: String) {
        if (AppUtil.isNetworkLogEnabled()) {
            Log.d("#AudioBind", text)
        }
    }

    fun setRegistrationCompleteCallback(callback: Callback<Boolean>) {
    }

    /**
     * Number and name are forwarded unchanged to the service.
     */
    fun callStart(number: String, name: String) {
        debugLog("callStart")
        service.actionStartCall(number, name)
    }

    fun callAccept() {
        debugLog("callAccept")
        service.actionAcceptCall()
    }

    fun callDecline() {
        debugLog("callDecline")
        service.actionDeclineCall()
    }

    fun callHangout() {
        debugLog("callHangout")
        service.actionHangoutCall()
    }

    /**
     * The target extension is passed through as given.
     */
    fun transfer(extension: String) {
        debugLog("transfer")
        service.actionTransferCall(extension)
    }

    fun setSpeakerEnabled(wantEnabled: Boolean) {
        debugLog("setSpeakerEnabled to " + wantEnabled)
        service.actionSetSpeakerEnabled(wantEnabled)
    }

    fun setMicrophoneMuted(wantMuted: Boolean) {
        debugLog("setMicrophoneMuted to " + wantMuted)
        service.actionSetMicrophoneEnabled(wantMuted)
    }

    fun sendDtmf(dtmf: String) {
        debugLog("sendDtmf " + dtmf)
        service.actionSendDtmf(dtmf)
    }

}
