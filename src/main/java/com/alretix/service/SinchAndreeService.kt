/*
 * Runs a bound and started Android service that owns one Sinch client for video calling,
 * registered under the logged-in user's extension. onCreate reads the session and starts the
 * client, and onStartCommand either puts the service in the foreground or stops it. Sinch events
 * come through three listeners: client state goes to startFailedCallback, incoming calls are
 * turned into an activity launch or a full-screen notification, and call progress goes to
 * videoCallCallback as integer codes. Screens reach the same instance through VideoCallBinder to
 * place calls, get the video views and control camera, speaker and microphone.
 */
package com.alretix.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.UserModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.service.binder.VideoCallBinder
import com.alretix.util.AppUtil
import com.alretix.util.Const
import com.sinch.android.rtc.ClientRegistration
import com.sinch.android.rtc.PushPair
import com.sinch.android.rtc.Sinch
import com.sinch.android.rtc.SinchClient
import com.sinch.android.rtc.SinchClientListener
import com.sinch.android.rtc.SinchError
import com.sinch.android.rtc.calling.Call
import com.sinch.android.rtc.calling.CallClient
import com.sinch.android.rtc.calling.CallClientListener
import com.sinch.android.rtc.video.VideoCallListener
import com.sinch.android.rtc.video.VideoScalingType

class SinchAndreeService : Service() {

    companion object {

        /**
         * Intent action for the foreground notification's stop button, which onStartCommand checks
         * to shut the service down.
         */
        const val ACTION_STOP_SINCH = "com.alretix.gui_actionStopSinch"
        const val SINCH_API_KEY = "YOUR_SINCH_APPLICATION_KEY"
        const val SINCH_API_SECRET = "YOUR_SINCH_APPLICATION_SECRET"
        const val SINCH_API_ENVIRONMENT = "clientapi.sinch.com"
        const val NOTIFICATION_ID = 1236
    }

    /**
     * Sinch user id for this device, copied from the session extension in onCreate before
     * startSinchClient builds the client.
     */
    var meExtension: String = ""
    /**
     * Holds whichever call was last placed by callUser or received in onIncomingCall, and
     * getIncomingUserId reads its remote id.
     */
    var currentCall: Call? = null
    var sinchClient: SinchClient? = null
    /**
     * Receives true when the client fails and false when it starts, so the flag means "start
     * failed".
     */
    var startFailedCallback: Callback<Boolean>? = null
    /**
     * Receives 2 when a video track is added, 1 when the call is established and 0 when it ends.
     */
    var videoCallCallback: Callback<Int>? = null

    private val binder = VideoCallBinder(this)
    private var notificationManager: NotificationManager? = null

    private val sinchClientListener = object : SinchClientListener {

        override fun onClientStarted(sinchClient: SinchClient) {
            debugLog("onClientStarted")
            startFailedCallback?.done(false)
        }

        override fun onClientStopped(sinchClient: SinchClient) {
            debugLog("onClientStopped")
        }

        override fun onClientFailed(sinchClient: SinchClient?, error: SinchError?) {
            // Inside run, this is the service's own client, not the listener's parameter, so the
            // client the service holds is the one terminated after the callback reports true.
            this@SinchAndreeService.sinchClient.run {
                error?.run { debugLog("ERROR: onClientFailed: $message") }
                startFailedCallback?.done(true)
                this?.terminate()
            }
        }

        override fun onRegistrationCredentialsRequired(client: SinchClient?, registration: ClientRegistration?) {
        }

        override fun onLogMessage(level: Int, area: String?, message: String?) {
            // Sinch log lines are printed only when network logging is on, with a null message
            // shown as "NULL" and error-level lines prefixed with "ERROR: ".
            if (AppUtil.isNetworkLogEnabled()) {
                (message ?: "NULL").run {
                    val logMsg: StringBuilder = StringBuilder()
                    if (level == Log.ERROR) {
                        logMsg.append("ERROR: ")
                    }
                    logMsg.append(this)
                    debugLog(logMsg.toString())
                }
            }
        }
    }

    private val callClientListener: CallClientListener = object : CallClientListener {
        override fun onIncomingCall(client: CallClient?, incommingCall: Call?) {
            debugLog("onIncomingCall")
            // A second call while one is active is rejected by hanging it up, so currentCall and
            // the listener stay on the first call.
            if (Const.isInCall) {
                debugLog("call in progress, ignored")
                incommingCall?.hangup()
            } else {
                // Below API 29 the call screen is opened directly from the service, while on 29
                // and above the screen is reached through the notification's full-screen intent.
                if (Build.VERSION.SDK_INT < 29) {
                    val intent: Intent = Navigator.activityVideoCallIntent(this@SinchAndreeService)
                            .setInputData(incommingCall?.remoteUserId, true)
                            .build()
                    currentCall = incommingCall
                    // Attaching the listener before the screen opens means the established, track
                    // and ended events all reach videoCallCallback.
                    currentCall?.addCallListener(videoCallListener)
                    startActivity(intent)
                } else {
                    // Show a full-screen incoming call notification instead of starting the activity directly
                    val code = incommingCall?.remoteUserId
                    val intent: Intent =
                            Navigator.activityVideoCallIntent(this@SinchAndreeService)
                                    .setInputData(code, true)
                                    .build()
                    // Each branch keeps the incoming call as currentCall, so screens can answer it
                    // or read its caller through getIncomingUserId.
                    currentCall = incommingCall
                    currentCall?.addCallListener(videoCallListener)
                    val pendingFullIntent: PendingIntent =
                            PendingIntent.getActivity(
                                    this@SinchAndreeService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    val ringtone = Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.audio_calling}")
                    val builder = NotificationCompat.Builder(this@SinchAndreeService, "com.alretix.gui_channelIncomingCall")
                            .setSmallIcon(R.drawable.ic_call_vectorizado_white)
                            .setContentTitle(getString(R.string.incoming_video_call))
                            .setContentText(code)
                            .setSound(ringtone, AudioManager.STREAM_ALARM)
                            .setVibrate(longArrayOf(0, 250, 200, 250, 150, 150, 75, 150, 75, 150))
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(Notification.CATEGORY_CALL)
                            .setOnlyAlertOnce(true)
                            .setFullScreenIntent(pendingFullIntent, true)
                            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                            .setColor(ContextCompat.getColor(this@SinchAndreeService, R.color.colorAccent))
                            .setAutoCancel(true)
                    notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Fixed id 6789 lets onDestroy cancel this notification, and a later incoming
                    // call replaces it instead of stacking a second one.
                    notificationManager?.notify(6789, builder.build())
                }
            }
        }
    }

    private val videoCallListener: VideoCallListener = object : VideoCallListener {

        override fun onCallProgressing(call: Call) {
        }

        override fun onShouldSendPushNotification(call: Call?, pushPairs: MutableList<PushPair>?) {
        }

        override fun onVideoTrackAdded(call: Call) {
            videoCallCallback?.done(2)
        }

        override fun onCallEstablished(call: Call) {
            videoCallCallback?.done(1)
        }

        override fun onCallEnded(call: Call) {
            // Reporting 0 before stopping lets the screen react while the service is still alive,
            // after which the client is torn down and the service ends.
            videoCallCallback?.done(0)
            stopSinchAndreeService()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        val logic: LogicAlreTix = Logic.get(applicationContext)
        val session: UserModel? = logic.session
        // Without a logged-in session there is no user id to register, so the service stops at
        // once instead of starting a client.
        if (session == null) {
            stopSinchAndreeService()
        } else {
            meExtension = session.extension
            startSinchClient()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (notificationManager != null) {
            notificationManager?.cancel(6789)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action comes from the notification button, and any other start, including a
        // restart with a null intent, puts the service in the foreground.
        if (intent?.action != null && intent.action == ACTION_STOP_SINCH) {
            stopSinchAndreeService()
        } else {
            startForeground(NOTIFICATION_ID, createForegroundNotification())
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and starts a new client.
        return START_STICKY
    }

    private fun debugLog(text: String) {
        if (AppUtil.isNetworkLogEnabled()) {
            Log.d("#Video", text)
        }
    }

    /**
     * Builds the ongoing notification whose only action sends ACTION_STOP_SINCH back to this
     * service.
     */
    private fun createForegroundNotification(): Notification {
        val ctx: Context = this
        val intent: Intent = Intent(ctx, SinchAndreeService::class.java).apply {
            action = ACTION_STOP_SINCH
        }
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so the
        // button always carries the current intent.
        val pendingIntent: PendingIntent = PendingIntent.getService(ctx, NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val actionStopSinch: NotificationCompat.Action = NotificationCompat.Action.Builder(
                R.drawable.ic_call_vectorizado_white, getString(R.string.action_stop_service), pendingIntent).build()
        val builder = NotificationCompat.Builder(ctx, "com.alretix.gui_channelCall")
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Video call")
                .setSmallIcon(R.drawable.ic_call_vectorizado_white)
                .setColorized(true)
                .setColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
                .addAction(actionStopSinch)

        return builder.build()
    }

    fun stopSinchAndreeService() {
        // The client is stopped first so its listeners are detached before the service leaves the
        // foreground and ends.
        stopSinchClient()
        stopForeground(true)
        stopSelf()
    }

    fun startSinchClient() {
        // A new client is built only when none exists or the current one is not started, so
        // repeated calls on a running client do nothing.
        if (sinchClient == null || !sinchClient!!.isStarted) {
            sinchClient = Sinch.getSinchClientBuilder()
                    .context(applicationContext)
                    .userId(meExtension)
                    .applicationKey(SINCH_API_KEY)
                    .applicationSecret(SINCH_API_SECRET)
                    .environmentHost(SINCH_API_ENVIRONMENT)
                    .build()

            sinchClient?.setSupportCalling(true)
            sinchClient?.startListeningOnActiveConnection()
            // Listeners are added before start() so that the started or failed callback from this
            // start reaches startFailedCallback.
            sinchClient?.addSinchClientListener(sinchClientListener)
            sinchClient?.callClient?.addCallClientListener(callClientListener)
            sinchClient?.videoController?.setResizeBehaviour(VideoScalingType.ASPECT_FILL)
            sinchClient?.start()
        }
    }

    fun stopSinchClient() {
        // Cleanup runs only for a started client, and listeners are removed before terminate so no
        // further events reach the service.
        if (sinchClient != null && sinchClient!!.isStarted) {
            sinchClient?.removeSinchClientListener(sinchClientListener)
            sinchClient?.callClient?.removeCallClientListener(callClientListener)
            sinchClient?.stopListeningOnActiveConnection()
            sinchClient?.terminate()
        }
    }

    /**
     * Does nothing when no client exists; otherwise the new outgoing call becomes currentCall and
     * reports through videoCallListener.
     */
    fun callUser(otherExtension: String) {
        if (sinchClient != null) {
            currentCall = sinchClient?.callClient?.callUserVideo(otherExtension)
            currentCall?.addCallListener(videoCallListener)
        }
    }

    /**
     * Both view getters return null when there is no client.
     */
    fun getLocalView(): View? {
        return sinchClient?.videoController?.localView
    }

    fun getRemoteView(): View? {
        return sinchClient?.videoController?.remoteView
    }

    fun toggleCamera() {
        sinchClient?.videoController?.toggleCaptureDevicePosition()
    }

    fun setSpeakerEnabled(wantEnabled: Boolean) {
        if (wantEnabled) {
            sinchClient?.audioController?.enableSpeaker()
        } else {
            sinchClient?.audioController?.disableSpeaker()
        }
    }

    fun setMicrophoneMuted(wantMuted: Boolean) {
        if (wantMuted) {
            sinchClient?.audioController?.mute()
        } else {
            sinchClient?.audioController?.unmute()
        }
    }

    /**
     * Returns an empty string when there is no current call.
     */
    fun getIncomingUserId(): String {
        return currentCall?.remoteUserId ?: ""
    }
}
