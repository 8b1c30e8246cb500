/*
 * Runs a foreground Android service that owns the SIP object, turns app broadcasts and start
 * intents into call actions, and turns SIP callbacks back into UI broadcasts and notifications.
 * onCreate registers the receiver and builds the SIP object only when a login session exists;
 * otherwise it stops, so `sip` can stay uninitialized and several paths check
 * `::sip.isInitialized`. Broadcasts go through processOnReceive to the action methods, which
 * forward to `sip` and, for outgoing or accepted calls, swap the foreground notification to the
 * ongoing-call one. The callbacks rebroadcast state under "sip.alretix_actionUi…" actions, and a
 * call end or release stops the service. otherExtension, isMicEnabled and isSpeakerEnabled are
 * kept here so the ongoing-call notification can reopen the call screen in a matching state.
 */
package com.alretix.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.alretix.core.Logic
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.service.binder.AudioCallBinder
import com.alretix.sip.CallbackLogicSip
import com.alretix.sip.LogicSip
import com.alretix.sip.LogicSipLinphone
import com.alretix.sip.SipAndreeManager
import com.alretix.util.AppUtil

class SipService : Service(), CallbackLogicSip {
    companion object {
        const val ACTION_STOP_SIP = "com.alretix.gui_actionStopSip"
        const val ACTION_HANGUP_SIP = "com.alretix.gui_actionHangupSip"

        const val NOTIFICATION_ID = 1234
    }

    /**
     * Assigned only in the Android Q+ branch of onIncomingExtensionReceived, so onDestroy cancels
     * the incoming-call notification only if one was posted that way.
     */
    private var notificationManager: NotificationManager? = null
    private val binder = AudioCallBinder(this)
    /**
     * Assigned in onCreate only when Logic has a session.
     */
    private lateinit var sip: LogicSip
    /**
     * Remote party's number, set when an outgoing call starts or an incoming one arrives; used for
     * the ongoing-call notification title and its call-screen intent.
     */
    private var otherExtension: String = ""
    private var isSpeakerEnabled: Boolean = false
    private var isMicEnabled: Boolean = true
    var status: Boolean = false
    val handler = Handler()
    var mediaPlayer: MediaPlayer? = MediaPlayer()
    /**
     * Lazy because getSystemService needs the base context, which is not attached yet when field
     * initializers run at construction.
     */
    val audioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    private fun logDebug(text: String) {
        Log.d("#SipServ", text);
    }


    override fun onCreate() {
        super.onCreate()
        // Registered before the session check, so the unconditional unregisterReceiver in
        // onDestroy always has a matching registration; RECEIVER_NOT_EXPORTED limits delivery to
        // this app's broadcasts.
        ContextCompat.registerReceiver(this, receiver, SipAndreeManager.actionsServiceIty(), ContextCompat.RECEIVER_NOT_EXPORTED);

        val logic = Logic.get(applicationContext)
        val session = logic.getSession()
        if (session != null) {
            // The service itself is passed for both arguments; it also implements
            // CallbackLogicSip, whose on… methods are below.
            sip = LogicSipLinphone(this, this)
            sip.init(session.extension, session.pinSip, session.firstName);
        } else {
            stopForeground(true);
            stopSelf();
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Kotlin's nullable `equals` returns false for a null action, so a sticky restart with a
        // null intent falls to the last branch: foreground start plus registration refresh.
        if (intent?.action.equals(ACTION_STOP_SIP)) {
            stopForeground(true);
            stopSelf();
        } else if (intent?.action.equals(ACTION_HANGUP_SIP)) {
            // Hang-up requests come from the ongoing-call notification action built in
            // createForegroundCallEstablishedNotification.
            if (::sip.isInitialized) actionHangoutCall()
        } else {
            startForeground(NOTIFICATION_ID, createForegroundNotification())
            if (::sip.isInitialized) sip.refreshRegister()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
        unregisterReceiver(receiver)
        if (::sip.isInitialized) sip.unregister()
        mediaPlayer?.release()
        mediaPlayer = null
        // Same id as the incoming-call notification posted in onIncomingExtensionReceived.
        notificationManager?.cancel(6789)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            processOnReceive(intent)
        }
    }

    private fun processOnReceive(intent: Intent) {
        val action = intent.action
        // An empty bundle stands in for missing extras, so absent keys fall back to "" or the
        // given defaults.
        val extras = intent.extras ?: Bundle()

        if (action != null) {
            when (action) {
                "sip.alretix_actionCallStarting" -> {
                    val toNumber = extras.getString("sip.alretix_parameterToNumber") ?: ""
                    val toName = extras.getString("sip.alretix_parameterToName") ?: ""
                    actionStartCall(toNumber, toName)
                }
                "sip.alretix_actionCallAnswer" -> {
                    actionAcceptCall()
                }
                "sip.alretix_actionCallGroupStarting" -> {
                    // A missing size reads as 0, giving an empty list; a missing member number is
                    // added as "".
                    val groupSize = extras.getInt("sip.alretix_parameterGroupSize")
                    val toName = extras.getString("sip.alretix_parameterToName") ?: ""
                    val groupItem = mutableListOf<String>()
                    for (i in 0 until groupSize) {
                        val number = extras.getString("sip.alretix_parameterToNumber$i") ?: ""
                        groupItem.add(number)
                    }

                    // Unlike a single call, this sets no otherExtension and keeps the current
                    // foreground notification.
                    sip.callGroup(groupItem, toName)

                }
                "sip.alretix_actionCallDecline" -> {
                    actionDeclineCall()
                }
                "sip.alretix_actionCallHangout" -> {
                    actionHangoutCall()
                }
                "sip.alretix_actionChangeMic" -> {
                    // A missing flag reads as false.
                    val isEnabled = extras.getBoolean("sip.alretix_parameterWantEnable", false)
                    actionSetMicrophoneEnabled(isEnabled)
                }
                "sip.alretix_actionChangeSpeaker" -> {
                    val isEnabled = extras.getBoolean("sip.alretix_parameterWantEnable", false)
                    actionSetSpeakerEnabled(isEnabled)
                }
                "sip.alretix_actionSpeakerDefault" -> {
                    sip.speakerInitCall()
                }
                "sip.alretix_actionTransferCall" -> {
                    logDebug("actionTransferCall")
                    // A missing extension reads as "", which actionTransferCall ignores.
                    val destinyExtension = extras.getString("sip.alretix_parameterTransferExtension", "")
                    actionTransferCall(destinyExtension)

                }
                "sip.alretix_actionSendDtmf" -> {
                    val dtmf = extras.getString("sip.alretix_parameterDtmf", "")
                    actionSendDtmf(dtmf)
                }

            }
        }
    }

    /**
     * Builds the idle foreground notification whose action restarts this service with
     * ACTION_STOP_SIP; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same
     * request code, and the empty sound URI and vibration pattern keep it silent.
     */
    private fun createForegroundNotification(): Notification {
        val context = this

        val stopSelf = Intent(context, SipService::class.java)
        stopSelf.action = ACTION_STOP_SIP
        val pendingIntent = PendingIntent.getService(context, NOTIFICATION_ID, stopSelf, PendingIntent.FLAG_CANCEL_CURRENT)

        val action = NotificationCompat.Action.Builder(
                R.drawable.ic_call_vectorizado_white,
                getString(R.string.action_stop_service), pendingIntent).build()

        val builder = NotificationCompat.Builder(context, "com.alretix.gui_channelCall")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.indicator_service_call))
                .setSmallIcon(R.drawable.ic_call_vectorizado_white)
                .setColorized(true)
                .setSound(Uri.EMPTY, AudioManager.STREAM_ALARM)
                .setVibrate(longArrayOf())
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .addAction(action)
        return builder.build()
    }

    /**
     * Builds the ongoing-call notification: a tap opens the call screen with the current mic and
     * speaker state and no new call start, and the action sends ACTION_HANGUP_SIP. Both
     * PendingIntents share NOTIFICATION_ID as request code, but one is an activity and one a
     * service intent, so they do not replace each other.
     */
    private fun createForegroundCallEstablishedNotification(): Notification {
        val context = this

        val intent = Navigator.activityAudioCallIntent(context, false)
                .number(otherExtension)
                .userName("")
                .uiIsMicEnabled(isMicEnabled)
                .uiIsSpeakerEnabled(isSpeakerEnabled)
                .uiIsStartCallRequired(false)
                .build()
        val pending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        val stopSelf = Intent(ACTION_HANGUP_SIP, null, context, SipService::class.java)
        val pendingIntent = PendingIntent.getService(context, NOTIFICATION_ID, stopSelf, PendingIntent.FLAG_CANCEL_CURRENT)

        val action = NotificationCompat.Action.Builder(
                R.drawable.ic_call_vectorizado_white,
                getString(R.string.action_close), pendingIntent)
                .build()

        val builder = NotificationCompat.Builder(context, "com.alretix.gui_channelCall")
                .setContentTitle(if (otherExtension.length == 6) AppUtil.formatAnnex(otherExtension) else otherExtension)
                .setContentText(getString(R.string.indicator_ongoing_call))
                .setContentIntent(pending)
                .setSmallIcon(R.drawable.ic_call_vectorizado_white)
                .setColorized(true)
                .setSound(Uri.EMPTY, AudioManager.STREAM_ALARM)
                .setVibrate(longArrayOf())
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .addAction(action)
        return builder.build()
    }

    fun actionAcceptCall() {
        sip.acceptCall()
        // Reusing NOTIFICATION_ID swaps the content of the existing foreground notification.
        startForeground(NOTIFICATION_ID, createForegroundCallEstablishedNotification())
    }

    fun actionDeclineCall() {
        sip.decline()
    }

    fun actionHangoutCall() {
        sip.hangout()
    }

    fun actionStartCall(number: String, name: String) {
        // An empty number is dropped with no state change.
        if (number.isNotEmpty()) {

            otherExtension = number
            sip.call(number, name)
            startForeground(NOTIFICATION_ID, createForegroundCallEstablishedNotification())
        }
    }

    fun actionTransferCall(destinyExtension: String) {
        if (destinyExtension.isNotEmpty()) {
            sip.transferCall(destinyExtension)
        }
    }

    fun actionSetSpeakerEnabled(wantEnabled: Boolean) {
        sip.speaker(wantEnabled)
        isSpeakerEnabled = wantEnabled
    }

    /**
     * The argument goes straight to sip.mute and isMicEnabled stores its negation: true gives
     * mute(true) and isMicEnabled false.
     */
    fun actionSetMicrophoneEnabled(wantMuted: Boolean) {
        sip.mute(wantMuted)
        isMicEnabled = !wantMuted
    }

    fun actionSendDtmf(dtmf: String) {
        if (dtmf.isNotEmpty())
            // Only the first character is sent: "12" sends '1'.
            sip.sendDTMF(dtmf[0])
    }

    override fun onRegistrationStateChanged(state: Int) {
        // Forwards the raw state value unchanged for the UI to read.
        val intent = Intent("sip.alretix_actionUiStateRegistration")
        val extras = Bundle().apply {
            putInt("sip.alretix_parameterRegistrationStatus", state)
        }
        intent.putExtras(extras)
        sendBroadcast(intent)
    }

    override fun onCallStatusChanged(state: Int) {

        // 13: call ended, 18: call released
        val intentActionUi = when (state) {
            13 -> {
                "sip.alretix_actionUiCallEnd"
            }
            18 -> {
                "sip.alretix_actionUiCallReleased"
            }

            else -> {
                ""
            }
        }

        // Other states broadcast nothing and leave the service running.
        if (intentActionUi.isNotEmpty()) {
            val intent = Intent(intentActionUi)
            val extras = Bundle()
            intent.putExtras(extras)
            sendBroadcast(intent)
            // Stops only after the broadcast is sent, so receivers learn of the end before the
            // service goes away.
            stopForeground(true)
            stopSelf()
        }

    }

    override fun onIncomingExtensionReceived(extension: String) {
        logDebug("onIncomingExtensionReceived $extension");
        otherExtension = extension
        // On Q and later the call screen is reached through a full-screen-intent notification;
        // older versions start the activity directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            val context = this

            val intent = Navigator.activityAudioCallIntent(context, true)
                    .number(extension)
                    .build()
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and updates its
            // extras with the latest number.
            val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            // Builds an android.resource URI from the package name and the raw resource id.
            val ringtone = "android.resource://" + applicationContext.packageName + "/" + R.raw.ring_android;
            val uri = Uri.parse(ringtone);

            val builder = NotificationCompat.Builder(context, "com.alretix.gui_channelIncomingCall")
                    .setSmallIcon(R.drawable.ic_call_vectorizado_white)
                    .setContentTitle(getString(R.string.incoming_call))
                    .setContentText(extension)
                    .setSound(uri, AudioManager.STREAM_ALARM)
                    .setVibrate(longArrayOf(0, 250, 200, 250, 150, 150, 75, 150, 75, 150))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setOnlyAlertOnce(true)
                    .setFullScreenIntent(pending, true)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET) // lock screen
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setAutoCancel(true)
                    .build()

            // Kept in the field so onDestroy can cancel this notification.
            notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            val notificationManagerNonNull = notificationManager!!
            notificationManagerNonNull.notify(6789, builder)
            logDebug("onIncomingExtensionReceived: notification creted")
        } else {

            logDebug("onIncomingExtensionReceived: startActivity for less than Q");

            val intent = Navigator.activityAudioCallIntent(this, true)
                    .number(extension)
                    .build()
            startActivity(intent)
        }
    }

    override fun onCallDurationChanged(durationInSeconds: Int) {
        val intent = Intent("sip.alretix_actionUiCallDuration")
        val extras = Bundle()
        // This key uses a different prefix from the other extras; receivers must read it exactly.
        extras.putInt("com.alretix.gui_sipisStartCallDurationCall", durationInSeconds)
        intent.putExtras(extras)
        sendBroadcast(intent)
    }

}
