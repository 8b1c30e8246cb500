/*
 * Runs the Android screen where a new user types a PIN to finish signing up, as the view half of
 * an MVP pair. onCreate builds the presenter, sends the four button clicks to presenter actions,
 * and only then calls presenter.onCreate. The presenter reads the registration data and invitation
 * code from the launching intent, and the typed PIN, through the three properties. It drives the
 * countdown label, three progress dialogs, toasts and the final navigation through the callbacks.
 */
package com.alretix.gui.activity

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alretix.core.contract.ValidatePinContract
import com.alretix.core.model.beans.entradas.EntradaInisionSesion
import com.alretix.core.model.beans.entradas.EntradaRegistarUsuario
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_validate_pin_andree.*

class ValidatePinAndreeActivity : AppCompatActivity(), ValidatePinContract.View {

    private lateinit var presenter: ValidatePinContract.Presenter
    // Each dialog field holds only the latest dialog of its kind; showing again creates a new
    // dialog and overwrites the reference, so hiding dismisses just that latest one.
    private var loadingCallPd: ProgressDialog? = null
    private var loadingRegisterUserPd: ProgressDialog? = null
    private var loadingSupportMailPd: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_pin_andree)
        // Keeps the display awake while the user waits for the PIN and the countdown runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setSupportActionBar(toolbar)

        // The presenter is assigned before any listener can fire and before presenter.onCreate,
        // since reading the lateinit field earlier would throw.
        presenter = ValidatePinContract.Presenter(this)
        btn_validate_pin_confirm.setOnClickListener { presenter.actionValidatePin() }
        btn_validate_pin_call.setOnClickListener { presenter.actionSendCallVerification() }
        btn_validate_pin_resend_sms.setOnClickListener { presenter.actionSendSmsVerification() }
        btn_validate_pin_send_mail_support.setOnClickListener { presenter.actionSendSupportMail() }
        presenter.onCreate()
    }

    override fun mvpContext(): Context {
        // Hands the presenter the application context rather than this activity.
        return applicationContext
    }

    override fun mvpFinish() {
        finish()
    }

    override fun counterShow(wantVisible: Boolean) {
        // GONE takes the label out of the layout, unlike the INVISIBLE used for the retry buttons.
        val visibility = if (wantVisible) View.VISIBLE else View.GONE
        tv_validate_pin_counter.visibility = visibility
    }


    override fun counterTime(minutes: Int, second: Int) {
        // Example: minutes 1, second 5 gives "1:05 min"; minutes 0, second 42 gives "0:42 s".
        val text = when (minutes > 0) {
            true -> String.format("%d:%02d min", minutes, second)
            else -> String.format("%d:%02d s", minutes, second)
        }
        tv_validate_pin_counter.text = text
    }

    override val inputSignUp: EntradaRegistarUsuario get() {
        // Casting to a non-null type throws if the "DATOS_REGISTRO" extra is missing or holds
        // another type.
        return intent.getSerializableExtra("DATOS_REGISTRO") as EntradaRegistarUsuario
    }

    override val inputInvitationCode: String get() {
        // A missing invitation-code extra becomes an empty string.
        return intent.getStringExtra("registroCodInvitacion") ?: ""
    }

    override val inputPin: String get() {
        return et_validate_pin_value.text.toString()
    }

    override fun goToWelcomeRegister(input: EntradaInisionSesion, invitationCode: String) {
        startActivity(Navigator.activityWelcomeFromRegisterIntent(this, input.anexo, input.clave, invitationCode))
        // finishAffinity closes this screen and the activities below it in the task, so Back
        // cannot return to the sign-up flow.
        finishAffinity()
    }

    override fun showErrorGeneric(text: String) {
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun showErrorInvalidPin() {
        showErrorGeneric(getString(R.string.incorrect_pin))
    }

    override fun showErrorNoInternet() {
        showErrorGeneric(getString(R.string.error_no_internet))
    }

    // True builds and shows a spinner the user cannot cancel. False dismisses it only if it is
    // showing, and does nothing if none was ever created.
    override fun showLoadingCallNumber(wantVisible: Boolean) {
        when (wantVisible) {
            true -> {
                loadingCallPd = ProgressDialog(this)
                loadingCallPd?.setCancelable(false)
                loadingCallPd?.isIndeterminate = true
                loadingCallPd?.setMessage(getString(R.string.calling))
                loadingCallPd?.show()
            }
            else -> loadingCallPd?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }
    }

    override fun showLoadingRegisteringUser(wantVisible: Boolean) {
        when (wantVisible) {
            true -> {
                loadingRegisterUserPd = ProgressDialog(this)
                loadingRegisterUserPd?.setCancelable(false)
                loadingRegisterUserPd?.isIndeterminate = true
                loadingRegisterUserPd?.setMessage(getString(R.string.msjrc_registrar_usuario))
                loadingRegisterUserPd?.show()
            }
            else -> loadingRegisterUserPd?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }
    }

    override fun showLoadingSendingSupportMail(wantVisible: Boolean) {
        when (wantVisible) {
            true -> {
                loadingSupportMailPd = ProgressDialog(this)
                loadingSupportMailPd?.setCancelable(false)
                loadingSupportMailPd?.isIndeterminate = true
                loadingSupportMailPd?.setMessage(getString(R.string.sending))
                loadingSupportMailPd?.show()
            }
            else -> loadingSupportMailPd?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }
    }

    override fun showRetryAndSendSupportOption(wantVisible: Boolean) {
        // INVISIBLE keeps the buttons' space, so the layout does not shift when they appear.
        val visibility = if (wantVisible) View.VISIBLE else View.INVISIBLE
        btn_validate_pin_resend_sms.visibility = visibility
        btn_validate_pin_send_mail_support.visibility = visibility
    }

    override fun showSuccessSupportMailSent() {
        Toasty.success(this, getString(R.string.message_send_success), Toast.LENGTH_SHORT).show()
    }

    override fun showSuccessExtensionCreated(extension: String) {
        // The extension text is joined directly onto the end of the success message.
        Toasty.success(this, getString(R.string.message_user_created_success) + extension, Toast.LENGTH_SHORT).show()
    }
}
