package com.alretix.gui.call.audio

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Bundle
import android.os.IBinder
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.core.Logic
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.UserModel
import com.alretix.core.model.beans.BeanLlamada
import com.alretix.core.model.controladores.LogicHistory
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.call.DialBottomSheetFragment
import com.alretix.gui.custom.dialog.CallBottomSheetDialog
import com.alretix.service.SipService
import com.alretix.service.binder.AudioCallBinder
import com.alretix.sip.SipAndreeManager
import com.alretix.util.AppUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.Strings
import com.alretix.util.intentfilter.BroadcasterKt
import es.dmoral.toasty.Toasty

/**
 * In-call screen of a SIP audio call. For a call still to be placed it starts SipService and
 * places the call once the service reports its registration; it binds the service
 * (AudioCallBinder) and drives the call through SipAndreeManager broadcasts: microphone, speaker,
 * DTMF keys, transfer, adding a participant (conference) and hang up. The service reports the
 * duration and the end of the call back as broadcasts.
 *
 * Extras (Navigator.AudioCallCurrent / AudioCallNew): "address.userName" number,
 * "address.displayName" name, "SipManager.isIncoming", and from the ongoing-call notification the
 * current microphone and speaker states and whether the call still has to be started.
 */
open class CallActivity : AppCompatActivity() {

    companion object {
        const val REQUEST_PERMISSION_AUDIO = 182
    }

    private lateinit var sipManager: SipAndreeManager
    private var binder: AudioCallBinder? = null
    private var isBound = false

    private var number = ""
    private var name = ""
    private var isIncoming = false
    private var isMicEnabled = true
    private var isSpeakerEnabled = false
    /**
     * True for a new outgoing call; false when the call is already running (answered, or reopened
     * from the ongoing-call notification).
     */
    private var isStartCallRequired = true
    private var isCallStarted = false
    /** False while the server is asked whether the number is an app user's extension. */
    private var isCallerLookedUp = true

    private lateinit var photoIv: AppCompatImageView
    private lateinit var nameTv: AppCompatTextView
    private lateinit var numberTv: AppCompatTextView
    private lateinit var statusTv: AppCompatTextView
    private lateinit var muteBtn: MaterialButton
    private lateinit var speakerBtn: MaterialButton

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            binder = service as? AudioCallBinder
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            binder = null
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            processOnReceive(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)

        // Shown over the lock screen and kept on while the call lasts.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        sipManager = SipAndreeManager.newInstance(applicationContext)

        intent.extras?.let { extras ->
            number = extras.getString("address.userName") ?: ""
            name = extras.getString("address.displayName") ?: ""
            isIncoming = extras.getBoolean("SipManager.isIncoming", false)
            isMicEnabled = extras.getBoolean("com.alretix.gui_sipisMicEnabled", true)
            isSpeakerEnabled = extras.getBoolean("com.alretix.gui_sipisSpeakerEnabled", false)
            // An answered incoming call is already running, so only outgoing calls start one.
            isStartCallRequired = extras.getBoolean("com.alretix.gui_sipisStartCallRequired", !isIncoming)
        }

        setupViews()
        setupCallerInfo()

        ContextCompat.registerReceiver(this, receiver, SipAndreeManager.actionsUICall(), ContextCompat.RECEIVER_NOT_EXPORTED)

        if (isStartCallRequired) {
            val checker = PermissionUtil.Checker(this).addPermission(Manifest.permission.RECORD_AUDIO)
            if (checker.isPermissionsGranted) {
                startSip()
            } else {
                ActivityCompat.requestPermissions(this, checker.permissionsToRequest, REQUEST_PERMISSION_AUDIO)
            }
        } else {
            statusTv.setText(R.string.indicator_ongoing_call)
            bindSipService()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        if (isBound) {
            unbindService(connection)
            isBound = false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION_AUDIO) {
            // A call without microphone is not placed.
            if (PermissionUtil.isPermissionsGranted(grantResults)) {
                startSip()
            } else {
                showError(getString(R.string.permission_denied_message))
                finish()
            }
        }
    }

    private fun setupViews() {
        photoIv = findViewById(R.id.iv_call_photo)
        nameTv = findViewById(R.id.tv_call_name)
        numberTv = findViewById(R.id.tv_call_number)
        statusTv = findViewById(R.id.tv_call_status)
        muteBtn = findViewById(R.id.btn_call_mute)
        speakerBtn = findViewById(R.id.btn_call_speaker)

        muteBtn.isChecked = !isMicEnabled
        speakerBtn.isChecked = isSpeakerEnabled

        muteBtn.setOnClickListener { toggleMicrophone() }
        speakerBtn.setOnClickListener { toggleSpeaker() }
        findViewById<MaterialButton>(R.id.btn_call_keypad).setOnClickListener { showKeypad() }
        findViewById<MaterialButton>(R.id.btn_call_transfer).setOnClickListener { askTransfer() }
        findViewById<MaterialButton>(R.id.btn_call_add).setOnClickListener { askAddToCall() }
        findViewById<FloatingActionButton>(R.id.fab_call_hangup).setOnClickListener { hangUp() }
    }

    /**
     * Shows the name and number given, then the app user's name and photo when the number is an
     * extension known to the server.
     */
    private fun setupCallerInfo() {
        val formattedNumber = if (number.length == 6) AppUtil.formatAnnex(number) else number
        numberTv.text = formattedNumber
        nameTv.text = name.ifEmpty { formattedNumber }

        if (number.length == 6) {
            isCallerLookedUp = false
            Logic.get(applicationContext).getUserByExtension(applicationContext, number, Callback { user ->
                if (user != null && !isFinishing) {
                    if (!user.name.isNullOrEmpty()) {
                        name = user.name
                        nameTv.text = name
                    }
                    val photoUrl = Strings.getChatUserPhoto(user, "medium")
                    if (Strings.isStringImageUrl(photoUrl)) {
                        ImageLoaderManager(applicationContext)
                                .setDefaultImage(R.drawable.ic_person)
                                .setCenterCrop(true)
                                .setSource(photoUrl)
                                .loadImageAsyncRounded(object : ImageLoaderManager.OnImageLoaded {
                                    override fun onLoaded(bitmap: Bitmap?) {
                                        if (bitmap != null) photoIv.setImageBitmap(bitmap)
                                    }
                                })
                    }
                }
                isCallerLookedUp = true
                if (isCallStarted) saveCallMade()
            })
        }
    }

    /**
     * Starts (or refreshes) SipService; its registration result comes back as a broadcast, and
     * the call is placed on success.
     */
    private fun startSip() {
        statusTv.setText(R.string.calling)
        sipManager.init(true)
        bindSipService()
    }

    private fun bindSipService() {
        // Flags 0: the binding follows the service started for the call and never creates it.
        isBound = bindService(Intent(this, SipService::class.java), connection, 0)
    }

    private fun processOnReceive(intent: Intent) {
        val extras = intent.extras ?: Bundle()

        when (intent.action) {
            SipAndreeManager.ACTION_UI_STATE_REGISTRATION -> {
                val status = extras.getInt(SipAndreeManager.PARAMETER_REGISTRATION_STATUS, SipAndreeManager.VALUE_REGISTRATION_NONE)
                if (status == SipAndreeManager.VALUE_REGISTRATION_OK) {
                    startCall()
                } else if (status == SipAndreeManager.VALUE_REGISTRATION_FAILED && isStartCallRequired && !isCallStarted) {
                    // The call cannot be placed without registration.
                    showError(getString(R.string.error_sip_registration))
                    sipManager.stopService()
                    finish()
                }
            }
            SipAndreeManager.ACTION_UI_CALL_DURATION -> {
                val seconds = extras.getInt("com.alretix.gui_sipisStartCallDurationCall", 0)
                statusTv.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
            }
            SipAndreeManager.ACTION_UI_CALL_END, SipAndreeManager.ACTION_UI_CALL_RELEASED -> {
                finish()
            }
        }
    }

    /**
     * Places the call once. Registration is refreshed now and then, so later reports are ignored.
     */
    private fun startCall() {
        if (!isStartCallRequired || isCallStarted) {
            return
        }
        isCallStarted = true

        val callBinder = binder
        if (callBinder != null) {
            callBinder.callStart(number, name)
        } else {
            sipManager.call(number, name)
        }
        // Every call starts on the earpiece.
        sipManager.speakerInitCall()
        // An extension's call is stored once its lookup has answered, so it carries the user's name.
        if (isCallerLookedUp) saveCallMade()
    }

    /**
     * Stores the outgoing call (type "8") in the history and tells the home screen.
     */
    private fun saveCallMade() {
        val session: UserModel = Logic.get(applicationContext).session ?: return
        val llamada = BeanLlamada()
        llamada.nro_Destino = number
        llamada.nombre_Destino = name
        llamada.nro_Origen = session.extension
        llamada.nombre_Origen = session.firstName + " " + session.lastName
        llamada.tipo_Llamada = "8"
        llamada.count = 0L
        llamada.monto = "0.0"

        val context = applicationContext
        Thread {
            LogicHistory.insertHistoryIO(context, llamada)
            BroadcasterKt.Sender(context).sendNewCallHistory()
        }.start()
    }

    private fun toggleMicrophone() {
        isMicEnabled = !isMicEnabled
        // SipService hands this flag to the SIP core as "mute": true turns the microphone off.
        sipManager.changeStatusMicrophone(!isMicEnabled)
        muteBtn.isChecked = !isMicEnabled
    }

    private fun toggleSpeaker() {
        isSpeakerEnabled = !isSpeakerEnabled
        sipManager.changeStatusSpeaker(isSpeakerEnabled)
        speakerBtn.isChecked = isSpeakerEnabled
    }

    private fun showKeypad() {
        val keypad = CallBottomSheetDialog()
        keypad.setDtmfCallback(Callback { dtmf ->
            if (dtmf.isNotEmpty()) {
                sipManager.sendDtmf(dtmf[0])
            }
        })
        keypad.setStatusCallback(Callback { })
        keypad.show(supportFragmentManager, "callKeypad")
    }

    /**
     * The dial pad in transfer mode returns the extension chosen; the call then leaves this phone
     * and the service reports its end.
     */
    private fun askTransfer() {
        DialBottomSheetFragment().setTransferMode(Callback { extension ->
            sipManager.transferCall(extension)
        }).show(supportFragmentManager, "callTransfer")
    }

    /**
     * The number chosen on the dial pad is invited too and joined with this call in a conference.
     */
    private fun askAddToCall() {
        DialBottomSheetFragment().setTransferMode(Callback { extension ->
            sipManager.callGroup(listOf(extension), name)
        }).show(supportFragmentManager, "callAdd")
    }

    private fun hangUp() {
        if (isCallStarted || !isStartCallRequired) {
            sipManager.finishCall()
        } else {
            // Still registering: nothing to hang up, the service is stopped instead.
            sipManager.stopService()
        }
        finish()
    }

    private fun showError(text: String) {
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }
}
