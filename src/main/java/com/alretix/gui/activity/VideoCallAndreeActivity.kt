package com.alretix.gui.activity

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.core.Logic
import com.alretix.core.model.UserModel
import com.alretix.core.model.beans.BeanLlamada
import com.alretix.core.model.controladores.LogicHistory
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.utility.AudioPlayer
import com.alretix.service.SinchAndreeService
import com.alretix.service.binder.VideoCallBinder
import com.alretix.util.AppUtil
import com.alretix.util.AudioRingtoneUtil
import com.alretix.util.Const
import com.alretix.util.NotificationUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.intentfilter.BroadcasterKt
import es.dmoral.toasty.Toasty

/**
 * Video call screen over SinchAndreeService, reached through its binder (VideoCallBinder).
 * Outgoing: the callee was woken with a call-incoming push before this opens; the Sinch client is
 * started as this user's extension and the callee is called. Incoming: the service already holds
 * the ringing call, which is answered or declined here. Controls: camera switch, mute, speaker,
 * hang up. Calls are stored in the history (12 made, 13 received, 11 missed).
 *
 * Extras (Navigator.VideoCall): "extra.alretix.com.VIDEO_CHAT_ROOM_IS_INCOMING" and
 * "extra.alretix.com.VIDEO_CHAT_NUMBER_TO_CALL", the other user's extension.
 */
class VideoCallAndreeActivity : AppCompatActivity() {

    companion object {
        const val REQUEST_PERMISSION_VIDEO = 183
    }

    private var binder: VideoCallBinder? = null
    private var isBound = false
    private val handler = Handler(Looper.getMainLooper())

    private var isIncoming = false
    private var numberToCall = ""
    private var nameToCall = ""
    private var isCallPlaced = false
    private var isAnswered = false
    private var isEstablished = false
    private var isDeclined = false
    private var isMissedSaved = false
    private var isMuted = false
    private var isSpeakerEnabled = true
    private var isVideoViewsAttached = false

    private lateinit var ringtoneWaiting: AudioRingtoneUtil
    private lateinit var ringtoneIncoming: AudioPlayer

    private lateinit var localFl: FrameLayout
    private lateinit var remoteFl: FrameLayout
    private lateinit var nameTv: AppCompatTextView
    private lateinit var statusTv: AppCompatTextView
    private lateinit var acceptFab: FloatingActionButton
    private lateinit var muteBtn: MaterialButton
    private lateinit var speakerBtn: MaterialButton

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            val videoBinder = service as? VideoCallBinder ?: return
            binder = videoBinder
            onBinderConnected(videoBinder)
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            binder = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call_andree)

        // Shown over the lock screen and kept on while the call lasts.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        isIncoming = intent.getBooleanExtra("extra.alretix.com.VIDEO_CHAT_ROOM_IS_INCOMING", false)
        numberToCall = intent.getStringExtra("extra.alretix.com.VIDEO_CHAT_NUMBER_TO_CALL") ?: ""

        ringtoneWaiting = AudioRingtoneUtil.with(this).setAudioFileName("messagepops.mp3")
        ringtoneIncoming = AudioPlayer(this)

        setupViews()
        setupCallerName()

        // While this screen lives a second incoming video call is refused by the service.
        Const.isInCall = true

        val checker = PermissionUtil.Checker(this)
                .addPermission(Manifest.permission.CAMERA)
                .addPermission(Manifest.permission.RECORD_AUDIO)
        if (checker.isPermissionsGranted) {
            connectService()
        } else {
            ActivityCompat.requestPermissions(this, checker.permissionsToRequest, REQUEST_PERMISSION_VIDEO)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Const.isInCall = false
        ringtoneWaiting.stop()
        ringtoneIncoming.stopRingtone()
        handler.removeCallbacksAndMessages(null)
        removeVideoViews()
        if (isBound) {
            unbindService(connection)
            isBound = false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION_VIDEO) {
            if (PermissionUtil.isPermissionsGranted(grantResults)) {
                connectService()
            } else {
                // Without camera and microphone there is no call: a ringing one is declined.
                showError(getString(R.string.permission_denied_message))
                if (isIncoming) {
                    isDeclined = true
                    connectService()
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Back does not leave a running call: only hanging up (or the other side) ends it.
     */
    override fun onBackPressed() {
        Toasty.info(this, getString(R.string.cant_finish_video_call)).show()
    }

    private fun setupViews() {
        localFl = findViewById(R.id.fl_video_call_local)
        remoteFl = findViewById(R.id.fl_video_call_remote)
        nameTv = findViewById(R.id.tv_video_call_name)
        statusTv = findViewById(R.id.tv_video_call_status)
        acceptFab = findViewById(R.id.fab_video_call_accept)
        muteBtn = findViewById(R.id.btn_video_call_mute)
        speakerBtn = findViewById(R.id.btn_video_call_speaker)

        statusTv.setText(if (isIncoming) R.string.incoming_video_call else R.string.calling)
        acceptFab.visibility = if (isIncoming) View.VISIBLE else View.GONE
        speakerBtn.isChecked = isSpeakerEnabled

        acceptFab.setOnClickListener { accept() }
        findViewById<FloatingActionButton>(R.id.fab_video_call_hangup).setOnClickListener { hangUp() }
        muteBtn.setOnClickListener { toggleMute() }
        speakerBtn.setOnClickListener { toggleSpeaker() }
        findViewById<MaterialButton>(R.id.btn_video_call_camera).setOnClickListener { binder?.toggleCamera() }
    }

    /**
     * Shows the extension, then the app user's name once the server returns it.
     */
    private fun setupCallerName() {
        nameTv.text = if (numberToCall.length == 6) AppUtil.formatAnnex(numberToCall) else numberToCall
        if (numberToCall.isNotEmpty()) {
            Logic.get(applicationContext).getUserByExtension(applicationContext, numberToCall, Callback { user ->
                if (user != null && !user.name.isNullOrEmpty() && !isFinishing) {
                    nameToCall = user.name
                    nameTv.text = nameToCall
                }
            })
        }
    }

    /**
     * An outgoing call starts the service as a foreground one so the call survives this screen;
     * an incoming call finds it already running (started by the call push).
     */
    private fun connectService() {
        val intent = Intent(this, SinchAndreeService::class.java)
        if (!isIncoming) {
            ContextCompat.startForegroundService(this, intent)
        }
        isBound = bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    private fun onBinderConnected(videoBinder: VideoCallBinder) {
        videoBinder.setVideoCallCallback(Callback { code -> processCallProgress(code) })

        if (isIncoming) {
            if (isDeclined) {
                hangUp()
            } else {
                ringtoneIncoming.playRingtone()
            }
        } else {
            val session: UserModel? = Logic.get(applicationContext).session
            if (session == null) {
                finish()
                return
            }
            videoBinder.setStartFailedCallback(Callback { failed ->
                if (failed) {
                    showError(getString(R.string.error_server_no_respond))
                    hangUp()
                } else {
                    placeCall()
                }
            })
            videoBinder.startClient(session.extension)
            // A client already running before this screen bound reports no new start, so the
            // call is also tried on the next turn of the main loop; placeCall runs once.
            handler.post { placeCall() }
        }
    }

    private fun placeCall() {
        val videoBinder = binder ?: return
        if (isCallPlaced || isFinishing) {
            return
        }
        isCallPlaced = true
        videoBinder.callUser(numberToCall)
        ringtoneWaiting.start()
        saveCall("12")
    }

    /**
     * Codes from SinchAndreeService: 2 the remote video arrived, 1 the call is connected, 0 it
     * ended (the service then stops itself).
     */
    private fun processCallProgress(code: Int) {
        if (isFinishing) {
            return
        }
        when (code) {
            VideoCallBinder.ON_VIDEO_TRACK_ADDED -> addVideoViews()
            VideoCallBinder.ON_CALL_ESTABLISHED -> {
                isEstablished = true
                ringtoneWaiting.stop()
                ringtoneIncoming.stopRingtone()
                statusTv.setText(R.string.indicator_ongoing_call)
                // Video calls run on the loudspeaker.
                binder?.setSpeakerEnabled(isSpeakerEnabled)
            }
            VideoCallBinder.ON_CALL_ENDED -> {
                if (isIncoming && !isAnswered) {
                    saveMissedCall()
                }
                finish()
            }
        }
    }

    private fun accept() {
        val videoBinder = binder ?: return
        if (isAnswered) {
            return
        }
        isAnswered = true
        ringtoneIncoming.stopRingtone()
        acceptFab.visibility = View.GONE
        videoBinder.callAccept()
        saveCall("13")
    }

    /**
     * Ends the call; the binder also stops the Sinch client and its service, so the next call
     * starts them again.
     */
    private fun hangUp() {
        if (isIncoming && !isAnswered) {
            isDeclined = true
            saveMissedCall()
        }
        binder?.callDecline()
        finish()
    }

    private fun toggleMute() {
        isMuted = !isMuted
        binder?.setMicrophoneMuted(isMuted)
        muteBtn.isChecked = isMuted
    }

    private fun toggleSpeaker() {
        isSpeakerEnabled = !isSpeakerEnabled
        binder?.setSpeakerEnabled(isSpeakerEnabled)
        speakerBtn.isChecked = isSpeakerEnabled
    }

    private fun addVideoViews() {
        val videoBinder = binder ?: return
        if (isVideoViewsAttached) {
            return
        }
        isVideoViewsAttached = true
        attachVideoView(remoteFl, videoBinder.getRemoteView())
        attachVideoView(localFl, videoBinder.getLocalView())
        // Tapping the own preview switches between the front and back camera.
        localFl.setOnClickListener { binder?.toggleCamera() }
    }

    private fun attachVideoView(container: FrameLayout, videoView: View?) {
        if (videoView == null) {
            return
        }
        // The SDK keeps one view per side; it may still sit in a previous screen's container.
        (videoView.parent as? ViewGroup)?.removeView(videoView)
        container.removeAllViews()
        container.addView(videoView)
    }

    private fun removeVideoViews() {
        localFl.removeAllViews()
        remoteFl.removeAllViews()
        isVideoViewsAttached = false
    }

    /**
     * An incoming call that ended unanswered is stored once as missed ("11"); the notification
     * is posted only when the caller gave up, not when it was declined here.
     */
    private fun saveMissedCall() {
        if (isMissedSaved) {
            return
        }
        isMissedSaved = true
        saveCall("11")
        if (!isDeclined) {
            NotificationUtil.createMissedCallNotification(applicationContext, R.string.misses_video_notification)
        }
    }

    /**
     * Stores the call in the history: "12" made (destination is the other user), "13" received and
     * "11" missed (origin is the other user).
     */
    private fun saveCall(type: String) {
        val session: UserModel = Logic.get(applicationContext).session ?: return
        val me = session.firstName + " " + session.lastName
        val llamada = BeanLlamada()
        if (type == "12") {
            llamada.nro_Origen = session.extension
            llamada.nombre_Origen = me
            llamada.nro_Destino = numberToCall
            llamada.nombre_Destino = nameToCall
        } else {
            llamada.nro_Origen = numberToCall
            llamada.nombre_Origen = nameToCall
            llamada.nro_Destino = session.extension
            llamada.nombre_Destino = me
        }
        llamada.tipo_Llamada = type
        llamada.count = 0L
        llamada.monto = "0.0"

        val context = applicationContext
        Thread {
            LogicHistory.insertHistoryIO(context, llamada)
            BroadcasterKt.Sender(context).sendNewCallHistory()
        }.start()
    }

    private fun showError(text: String) {
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }
}
