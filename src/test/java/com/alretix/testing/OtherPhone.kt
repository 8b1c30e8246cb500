package com.alretix.testing

import android.content.Context
import com.sinch.android.rtc.Sinch
import com.sinch.android.rtc.SinchClient
import com.sinch.android.rtc.calling.Call
import com.sinch.android.rtc.calling.CallClient
import com.sinch.android.rtc.calling.CallClientListener
import com.sinch.android.rtc.calling.CallListener
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCore
import org.linphone.core.LinphoneCoreFactory
import org.linphone.core.LinphoneCoreListener
import org.linphone.core.Reason

/* Another user's phone. Calls reach a peer only inside this process, so its SIP and video clients run here. */

/** Another SIP phone in this process: a Linphone core registered for [extension]; its owner pumps it (iterate). */
class SipPhone(extension: String) : LinphoneCoreListener {
    val core: LinphoneCore = LinphoneCoreFactory.instance().createLinphoneCore(this, null)
    val states = ArrayList<LinphoneCall.State>()
    val dtmf = StringBuilder()
    var call: LinphoneCall? = null

    init {
        val cfg = core.createProxyConfig()
        cfg.identity = "sip:$extension@sip.callservice.example"
        cfg.enableRegister(true)
        core.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(extension, "pin", null, null))
        core.addProxyConfig(cfg)
        core.defaultProxyConfig = cfg
        core.iterate()
    }

    fun call(extension: String) {
        call = core.invite(LinphoneCoreFactory.instance().createLinphoneAddress("sip:$extension@sip.callservice.example"))
    }

    fun has(state: LinphoneCall.State): Boolean {
        core.iterate()
        return state in states
    }

    override fun callState(core: LinphoneCore, call: LinphoneCall, state: LinphoneCall.State, message: String?) {
        this.call = call
        states.add(state)
    }

    override fun dtmfReceived(core: LinphoneCore, call: LinphoneCall, dtmf: Int) {
        this.dtmf.append(dtmf.toChar())
    }
}

/** Another video phone in this process: a Sinch client started for [userId]. */
class VideoPhone(context: Context, userId: String) : CallClientListener, CallListener {
    val client: SinchClient = Sinch.getSinchClientBuilder().context(context).userId(userId).build()
    var call: Call? = null
    var established = false
    var ended = false

    init {
        client.setSupportCalling(true)
        client.startListeningOnActiveConnection()
        client.callClient.addCallClientListener(this)
        client.start()
    }

    fun call(userId: String) {
        ended = false; established = false
        call = client.callClient.callUserVideo(userId).also { it.addCallListener(this) }
    }

    override fun onIncomingCall(client: CallClient, call: Call) {
        ended = false; established = false
        this.call = call
        call.addCallListener(this)
    }

    override fun onCallProgressing(call: Call) = Unit
    override fun onCallEstablished(call: Call) { established = true }
    override fun onCallEnded(call: Call) { ended = true }
    override fun onShouldSendPushNotification(call: Call, pushPairs: MutableList<com.sinch.android.rtc.PushPair>) = Unit
}

/** [from]'s app announces a call of [type] (0 audio, 1 video) to [to]: the backend's call push, delivered to this phone. */
fun Phone.callPush(from: Backend.User, to: String, type: Int) {
    Backend.threads("call-incoming", from.session, "user_id" to from.userId, "origin_extension" to from.extension,
        "destination_extension" to to, "call_type" to type)
    Backend.deliverPushes(this)
}

/** [user]'s phone beside [phone] (the launcher's peer): both its clients, pumped at each of the phone's steps. */
class Peer(private val phone: Phone, val user: Backend.User) {
    val sip = SipPhone(user.extension)
    val video = VideoPhone(phone.app, user.extension)

    init {
        phone.beside.add { sip.core.iterate() }
    }

    /** Calls [to] as the peer's app does: the call push first, then the call once the app's service is up. */
    fun call(to: String, withVideo: Boolean) {
        phone.callPush(user, to, if (withVideo) 1 else 0)
        phone.settle(1000)
        if (withVideo) video.call(to) else sip.call(to)
    }

    private val ringing get() = sip.core.calls.firstOrNull { it.state == LinphoneCall.State.IncomingReceived }

    fun answer() = ringing?.let { sip.core.acceptCall(it) } ?: video.call?.answer()

    fun decline() = ringing?.let { sip.core.declineCall(it, Reason.Declined) } ?: video.call?.hangup()

    fun hangup() {
        sip.core.terminateAllCalls()
        video.call?.hangup()
    }

    override fun toString() = "${user.name} (${user.extension}): SIP ${sip.core.calls.joinToString { it.state.toString() }.ifEmpty { "idle" }}" +
        ", video " + when { video.call == null -> "idle"; video.ended -> "ended"; video.established -> "connected"; else -> "ringing" }
}
