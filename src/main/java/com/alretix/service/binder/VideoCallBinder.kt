/*
 * Exposes video call control of a SinchAndreeService to components bound to it. Setters store
 * callbacks on the service, startClient and stopClient drive the Sinch client's lifecycle, and the
 * call methods act on the service's current Call. View getters and the camera, speaker and
 * microphone toggles delegate directly.
 */
package com.alretix.service.binder

import android.os.Binder
import android.util.Log
import android.view.View
import com.alretix.core.utility.Callback
import com.alretix.service.SinchAndreeService
import com.alretix.util.AppUtil
import com.sinch.android.rtc.calling.Call

class VideoCallBinder(private val service: SinchAndreeService) : Binder() {

    /**
     * Int codes that the binder defines but does not read itself.
     */
    companion object {
        const val ON_CALL_ESTABLISHED = 1
        const val ON_CALL_ENDED = 0
        const val ON_VIDEO_TRACK_ADDED = 2
    }

    private fun debugLog(text: String) {
        if (AppUtil.isNetworkLogEnabled()) {
            Log.d("#VideoBind", text)
        }
    }

    fun setStartFailedCallback(callback: Callback<Boolean>) {
        debugLog("setStartFailedCallback")
        // Replaces any callback stored earlier on the service.
        service.startFailedCallback = callback
    }

    fun setVideoCallCallback(callback: Callback<Int>) {
        debugLog("setVideoCallCallback")
        service.videoCallCallback = callback
    }

    /**
     * The extension must be set before the client starts, so the two lines keep this order.
     */
    fun startClient(extension: String) {
        service.meExtension = extension
        service.startSinchClient()
    }

    /**
     * Stops the client first and then the service.
     */
    fun stopClient() {
        service.stopSinchClient()
        service.stopSinchAndreeService()
    }

    fun callUser(extension: String) {
        debugLog("callUser " + extension)
        service.callUser(extension)
    }

    fun callAccept() {
        debugLog("callAccept")

        // Nothing happens when no call is current.
        var call: Call? = service.currentCall
        if (call != null) {
            call.answer()
        }
    }

    fun callDecline() {
        debugLog("callDecline")

        // Hangs up only if a call exists, but stops the client and the service either way.
        var call: Call? = service.currentCall
        if (call != null) {
            call.hangup()
        }

        service.stopSinchClient()
        service.stopSinchAndreeService()
    }

    /**
     * May return null.
     */
    fun getLocalView(): View? {
        return service.getLocalView()
    }

    fun getRemoteView(): View? {
        return service.getRemoteView()
    }

    fun toggleCamera() {
        service.toggleCamera()
    }

    fun setSpeakerEnabled(wantEnabled: Boolean) {
        service.setSpeakerEnabled(wantEnabled)
    }

    fun setMicrophoneMuted(wantMuted: Boolean) {
        service.setMicrophoneMuted(wantMuted)
    }

    fun getIncomingUserId(): String {
        return service.getIncomingUserId()
    }

}
