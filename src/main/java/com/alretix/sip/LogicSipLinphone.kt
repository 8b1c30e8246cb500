/*
 * Runs SIP registration and calls on a Linphone core and passes registration, incoming-caller,
 * duration and call-end events to a CallbackLogicSip. init must run first, since the other
 * LogicSip operations all use the lateinit core: it configures UDP signalling, a registering proxy
 * and credentials, then starts a Handler loop that keeps calling iterate on the core. The global
 * Const.isInCall flag is set when a call is placed or an incoming call is reported, and cleared on
 * hang-up, decline, transfer or when the last live call ends. unregister sets isServiceRunning to
 * false, which stops both Handler loops, and then destroys the core.
 */
package com.alretix.sip

import android.content.Context
import android.os.Handler
import android.util.Log
import com.alretix.util.AppUtil
import com.alretix.util.Const
import com.alretix.util.Strings
import org.linphone.core.LinphoneAddress
import org.linphone.core.LinphoneAuthInfo
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCallStats
import org.linphone.core.LinphoneChatMessage
import org.linphone.core.LinphoneChatRoom
import org.linphone.core.LinphoneContent
import org.linphone.core.LinphoneCore
import org.linphone.core.LinphoneCoreFactory
import org.linphone.core.LinphoneCoreListener
import org.linphone.core.LinphoneEvent
import org.linphone.core.LinphoneFriend
import org.linphone.core.LinphoneFriendList
import org.linphone.core.LinphoneInfoMessage
import org.linphone.core.LinphoneProxyConfig
import org.linphone.core.PublishState
import org.linphone.core.Reason
import org.linphone.core.SubscriptionState
import java.nio.ByteBuffer

/**
 * Acts as its own LinphoneCoreListener: init passes this to createLinphoneCore, so the core
 * reports to registrationState and callState here, while most other listener methods are left
 * empty.
 */
class LogicSipLinphone(val context: Context, val callbackLogicSip: CallbackLogicSip) : LogicSip, LinphoneCoreListener {
    /**
     * SIP domain appended to addresses built by createAddress and to transfer targets in
     * transferCall.
     */
    private val urlServer: String = "sip.callservice.example"
    private lateinit var core: LinphoneCore

    /**
     * Checked by both Handler loops (iterateCore and loopCallDuration); once false, the next
     * scheduled run returns without rescheduling itself.
     */
    private var isServiceRunning: Boolean = true
    /**
     * Chooses how decline ends calls: true after callGroup, where the calls are merged into a
     * conference, and false after call.
     */
    private var isGroupCall: Boolean = false


    /**
     * Only logs the duration and state of the call; no callback is sent from here.
     */
    override fun callStatsUpdated(core: LinphoneCore?, call: LinphoneCall?, stats: LinphoneCallStats?) {
        if (call != null) {
            debugLog("callStatsUpdated: call duration = ${call.duration}")
            debugLog("callStatsUpdated: call state = ${call.state}")

        }
    }

    override fun dtmfReceived(core: LinphoneCore?, call: LinphoneCall?, dtmf: Int) {
    }

    override fun fileTransferProgressIndication(core: LinphoneCore?, message: LinphoneChatMessage?, content: LinphoneContent?, progress: Int) {
    }

    override fun newSubscriptionRequest(core: LinphoneCore?, friend: LinphoneFriend?, url: String?) {
    }

    override fun networkReachableChanged(core: LinphoneCore?, reachable: Boolean) {
    }

    override fun callEncryptionChanged(core: LinphoneCore?, call: LinphoneCall?, encrypted: Boolean, authenticationToken: String?) {
    }

    override fun fileTransferRecv(core: LinphoneCore?, message: LinphoneChatMessage?, content: LinphoneContent?, buffer: ByteArray?, size: Int) {
    }

    override fun friendListCreated(core: LinphoneCore?, friendList: LinphoneFriendList?) {
    }

    override fun notifyReceived(core: LinphoneCore?, call: LinphoneCall?, address: LinphoneAddress?, content: ByteArray?) {
    }

    override fun messageReceivedUnableToDecrypted(core: LinphoneCore?, chatRoom: LinphoneChatRoom?, message: LinphoneChatMessage?) {
    }

    override fun notifyPresenceReceived(core: LinphoneCore?, friend: LinphoneFriend?) {
    }

    override fun messageReceived(core: LinphoneCore?, chatRoom: LinphoneChatRoom?, message: LinphoneChatMessage?) {
    }

    override fun publishStateChanged(core: LinphoneCore?, event: LinphoneEvent?, state: PublishState?) {
    }

    override fun subscriptionStateChanged(core: LinphoneCore?, event: LinphoneEvent?, state: SubscriptionState?) {
    }

    override fun uploadProgressIndication(core: LinphoneCore?, offset: Int, total: Int) {
    }

    override fun infoReceived(core: LinphoneCore?, call: LinphoneCall?, info: LinphoneInfoMessage?) {
    }

    override fun friendListRemoved(core: LinphoneCore?, friendList: LinphoneFriendList?) {
    }

    override fun configuringStatus(core: LinphoneCore?, status: LinphoneCore.RemoteProvisioningState?, message: String?) {
    }

    override fun notifyReceived(core: LinphoneCore?, event: LinphoneEvent?, eventName: String?, content: LinphoneContent?) {
    }

    override fun globalState(core: LinphoneCore?, state: LinphoneCore.GlobalState?, message: String?) {
    }

    /**
     * Returns 0 without writing into the buffer.
     */
    override fun fileTransferSend(core: LinphoneCore?, message: LinphoneChatMessage?, content: LinphoneContent?, buffer: ByteBuffer?, size: Int): Int {
        return 0
    }

    override fun displayStatus(core: LinphoneCore?, message: String?) {
    }

    override fun ecCalibrationStatus(core: LinphoneCore?, status: LinphoneCore.EcCalibratorStatus?, delayMs: Int, data: Any?) {
    }

    override fun displayMessage(core: LinphoneCore?, message: String?) {
    }

    override fun authInfoRequested(core: LinphoneCore?, realm: String?, username: String?, Domain: String?) {
    }

    override fun isComposingReceived(core: LinphoneCore?, chatRoom: LinphoneChatRoom?) {
    }

    override fun transferState(core: LinphoneCore?, call: LinphoneCall?, state: LinphoneCall.State?) {
    }

    override fun show(core: LinphoneCore?) {
    }

    override fun authenticationRequested(core: LinphoneCore?, authInfo: LinphoneAuthInfo?, method: LinphoneCore.AuthMethod?) {
    }

    override fun displayWarning(core: LinphoneCore?, message: String?) {
    }

    override fun uploadStateChanged(core: LinphoneCore?, state: LinphoneCore.LogCollectionUploadState?, info: String?) {
    }


    private fun debugLog(message: String) {
        Log.d("#Linphone", message)
    }

    override fun init(extension: String, password: String, name: String) {
        debugLog("init core")
        // Passing this makes the core deliver its events to the listener methods of this object.
        core = LinphoneCoreFactory.instance().createLinphoneCore(this, context)
        debugLog("library version is = ${core.version}")
        val lSipAddress = createAddress(extension, name)
        val transports = LinphoneCore.Transports()
        val min = 1024
        val max = 65535
        // Picks a UDP signalling port in [1024, 65535): e.g. Math.random() = 0.5 gives 1024 + 0.5
        // × 64511 = 33279.5, truncated to 33279; 65535 itself is never reached because
        // Math.random() stays below 1.
        val random = (min + Math.random() * (max - min)).toInt()

        transports.udp = random
        transports.tcp = 0 //deactivate tcp
        transports.tls = 0 //deactivate tls

        core.setSignalingTransportPorts(transports)

        val proxyCfg = core.createProxyConfig()
        // The identity is the full sip:extension@domain URI from createAddress, and that URI's
        // domain also serves as proxy and realm.
        proxyCfg.identity = lSipAddress.asStringUriOnly()
        proxyCfg.proxy = lSipAddress.domain
        proxyCfg.enableRegister(true)
        proxyCfg.realm = lSipAddress.domain
        proxyCfg.setContactParameters(name)

        core.addProxyConfig(proxyCfg)
        core.defaultProxyConfig = proxyCfg
        // Credentials are keyed by the address's user name, which is the extension after
        // createAddress removed '+' and spaces.
        val authInfo = LinphoneCoreFactory.instance().createAuthInfo(lSipAddress.userName, password, null, null)
        core.addAuthInfo(authInfo)

        // Local RTP audio ports are taken from 6000 to 8000.
        core.setAudioPortRange(6000, 8000)

        core.enableEchoLimiter(true)
        core.enableEchoCancellation(true)

        val cupNumbers = Runtime.getRuntime().availableProcessors()
        core.setCpuCount(cupNumbers)

        core.maxCalls = 1


        // Set before iterateCore, which returns at once when the flag is false, so a core created
        // again after unregister starts being iterated again.
        isServiceRunning = true
        iterateCore()

        LinphoneCoreFactory.instance().setDebugMode(AppUtil.isNetworkLogEnabled(), "#LPhone")

        // Starts with no call flagged, so the first IncomingReceived gets reported.
        Const.isInCall = false
    }

    override fun refreshRegister() {
        debugLog("refreshRegister")
        // Asks the core to send its registrations to the server again.
        core.refreshRegisters()
    }

    override fun unregister() {
        debugLog("unregister")
        val proxyCfg = core.defaultProxyConfig
        // The proxy config is changed between edit() and done(), here to turn registration off.
        proxyCfg.edit()
        proxyCfg.enableRegister(false)
        proxyCfg.done()
        // Cleared before destroy so that pending Handler runs of iterateCore and loopCallDuration
        // return instead of using the destroyed core.
        isServiceRunning = false
        core.destroy()
    }

    /**
     * A null state sends nothing to the callback.
     */
    override fun registrationState(core: LinphoneCore?, proxy: LinphoneProxyConfig?, state: LinphoneCore.RegistrationState?, smessage: String?) {
        if (state != null) {
            // Maps library states to the callback's Int codes: Progress 1, Ok 2, Cleared 3, Failed
            // 4, any other state 0.
            val stateInt = when (state) {
                LinphoneCore.RegistrationState.RegistrationCleared -> {
                    3
                }
                LinphoneCore.RegistrationState.RegistrationFailed -> 4
                LinphoneCore.RegistrationState.RegistrationProgress -> 1
                LinphoneCore.RegistrationState.RegistrationOk -> 2

                else -> {
                    0
                }
            }
            callbackLogicSip.onRegistrationStateChanged(stateInt)
        }
    }


    /**
     * Seconds of the core's current call, or 0 when there is none.
     */
    override val duration: Long
        get() {
            val call = core.currentCall
            return call?.duration?.toLong() ?: 0L
        }

    override fun call(extension: String, name: String) {
        debugLog("calling")
        isGroupCall = false
        // The extension is cleaned here by Strings.clearPhoneWrongCharacters and then again by
        // createAddress, which removes '+' and spaces.
        val extClean = Strings.clearPhoneWrongCharacters(extension)
        val address = createAddress(extClean, name)
        // If invite throws, the flag is reset, no duration loop starts and the exception is not
        // passed on.
        try {
            core.invite(address)
            Const.isInCall = true
            // Starts the once-a-second duration reports for the new call.
            loopCallDuration()
        } catch (e: Exception) {
            Const.isInCall = false
        }
    }

    override fun callGroup(extensions: List<String>, name: String) {
        debugLog("calling group")
        isGroupCall = true
        // Each extension is invited in turn and only goes through createAddress, not
        // Strings.clearPhoneWrongCharacters.
        for (i in extensions.indices) {
            val address = createAddress(extensions[i], name)
            core.invite(address)
        }
        Const.isInCall = true

        //merge all calls into a conference after a short delay
        val handler = Handler()
        val runEx = Runnable {
            core.addAllToConference()
        }
        // Handler() binds to the calling thread's looper, so addAllToConference runs on that
        // thread 250 ms after the invites.
        handler.postDelayed(runEx, 250)
    }

    /**
     * Takes the first entry of core.calls rather than core.currentCall; returns null when the list
     * is empty.
     */
    private fun getCurrentCall(): LinphoneCall? {
        val calls = core.calls
        return if (!calls.isEmpty()) {
            core.calls[0]
        } else null

    }

    override fun decline() {
        debugLog("decline call")
        // A single call is declined with Reason.Declined; a group call leaves the conference and
        // terminates every call.
        if (!isGroupCall) {
            val call = getCurrentCall()
            if (call != null) {
                core.declineCall(call, Reason.Declined)
            }

        } else {
            core.leaveConference()
            core.terminateAllCalls()
        }

        // Cleared even when there was no call to decline.
        Const.isInCall = false
    }

    override fun acceptCall() {
        debugLog("answer call")
        val call = getCurrentCall()
        if (call != null) {
            // Answers the first call in core.calls and starts duration reporting for it; with no
            // call, nothing happens.
            core.acceptCall(call)
            loopCallDuration()
        }
    }


    /**
     * Reports the first call's duration, then schedules itself again in 1000 ms; the chain ends
     * once no call is found or isServiceRunning is false.
     */
    private fun loopCallDuration() {
        if (!isServiceRunning)
            return
        val call = getCurrentCall()
        call?.let {
            callbackLogicSip.onCallDurationChanged(call.duration)

            val handler = Handler()
            val runEx = Runnable {
                loopCallDuration()
            }
            handler.postDelayed(runEx, 1000)
        }

    }

    /**
     * Only IncomingReceived, CallEnd and CallReleased are acted on; a null call or state and all
     * other states are ignored.
     */
    override fun callState(core: LinphoneCore?, call: LinphoneCall?, state: LinphoneCall.State?, message: String?) {
        if (call != null && state != null) {
            if (state === LinphoneCall.State.IncomingReceived) {
                debugLog("callState: IncomingReceived")
                // An incoming call is reported only while no call is flagged, and the flag is then
                // set, so another incoming call during this one is only logged.
                if (!Const.isInCall) {
                    debugLog("callState: !isInCall: incoming")
                    val address = call.remoteAddress
                    // The callback gets the user name part of the caller's SIP address.
                    val extension = address.userName
                    callbackLogicSip.onIncomingExtensionReceived(extension)
                    Const.isInCall = true
                } else {
                    debugLog("callState: !isInCall false, ignore")
                }
            } else if (state === LinphoneCall.State.CallEnd && !hasOtherActiveCall(call)) {
                // Reached only when no other call in core.calls is still live, so when one leg of
                // a group call ends while others run, no status is sent.
                debugLog("callState: CallEnd")
                // CallEnd and CallReleased both clear the in-call flag when no other call remains
                // active, so either one alone resets it.
                callbackLogicSip.onCallStatusChanged(13)
                Const.isInCall = false
            } else if (state === LinphoneCall.State.CallReleased && !hasOtherActiveCall(call)) {
                debugLog("callState: CallReleased")
                // Sent as the code 18, after the 13 that the same call's CallEnd produced.
                callbackLogicSip.onCallStatusChanged(18)
                Const.isInCall = false
            }
        }
    }

    /**
     * True when any call other than ended, compared by identity, is in a state other than CallEnd
     * or CallReleased; e.g. one call ending while another is StreamsRunning gives true.
     */
    private fun hasOtherActiveCall(ended: LinphoneCall): Boolean {
        return this.core.calls.any {
            it !== ended && it.state != LinphoneCall.State.CallEnd && it.state != LinphoneCall.State.CallReleased
        }
    }

    override fun hangout() {
        debugLog("hangout call")
        // Terminates every call, so a group call ends completely.
        core.terminateAllCalls()
        Const.isInCall = false
    }


    override val isSpeakerEnabled: Boolean
        get() = core.isSpeakerEnabled


    override fun speakerRinging() {

        // Turns the speaker on for ringing when it is off.
        if (!core.isSpeakerEnabled) {
            core.enableSpeaker(true)
        }

    }

    override fun speakerInitCall() {
        debugLog("speaker init call")
        // Turns the speaker off when a call starts, undoing what speakerRinging turned on.
        core.enableSpeaker(false)
    }

    override fun speaker(isEnabled: Boolean) {
        debugLog("speaker now is $isEnabled")
        core.enableSpeaker(isEnabled)

    }

    override fun mute(isEnabled: Boolean) {
        debugLog("mute now is $isEnabled")
        // true mutes the microphone and false turns it back on.
        core.muteMic(isEnabled)

    }

    override fun sendDTMF(dtmf: Char) {
        debugLog("sending DTMF " + dtmf)
        // Plays the tone locally with a duration argument of 1, sends it on the call, then stops
        // local playback.
        core.playDtmf(dtmf, 1)
        core.sendDtmf(dtmf)
        core.stopDtmf()
    }

    override fun transferCall(extension: String) {
        debugLog("transferCall to $extension")
        // With no call nothing happens; otherwise the call is handed to the extension on urlServer
        // and the in-call flag is cleared.
        if (getCurrentCall() != null) {
            val call = getCurrentCall()
            // The target is a plain extension@domain string, without the sip: prefix that
            // createAddress adds.
            core.transferCall(call!!, "$extension@$urlServer")
            Const.isInCall = false
        }
    }


    //pumps the core's event loop every 20 ms while the service runs
    private fun iterateCore() {
        if (!isServiceRunning)
            return

        // Listener callbacks such as callState and registrationState are delivered from inside
        // iterate, so they run on this Handler's thread.
        core.iterate()
        val handler = Handler()
        val runEx = Runnable {
            iterateCore()
        }
        handler.postDelayed(runEx, 20)
    }

    private fun createAddress(extension: String, name: String): LinphoneAddress {
        debugLog("creating address create $extension -> $name")
        val clearSign = extension.replace("+", "")
        val clearSign2 = clearSign.replace(" ", "")
        val address = LinphoneCoreFactory.instance().createLinphoneAddress("sip:$clearSign2@$urlServer")
        address.displayName = name
        return address
    }

}
