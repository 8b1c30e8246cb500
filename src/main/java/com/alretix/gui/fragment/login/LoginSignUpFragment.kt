/*
 * Sign-up screen that serves as the passive view for a RegisterContract presenter. It inflates the
 * form, wires each button either to a presenter action or to a browser page or country picker, and
 * then hands control to the presenter through onCreate. The presenter reads the form through the
 * getInput getters and pushes prefilled values and the chosen country back through the setters. It
 * also drives progress dialogs, error toasts and navigation through the show and goTo callbacks.
 */
package com.alretix.gui.fragment.login

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.alretix.core.contract.RegisterContract
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.model.beans.entradas.EntradaRegistarUsuario
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.dialog.SelectCountryFragment
import com.alretix.gui.utility.Navigator
import com.alretix.util.AppUtil
import es.dmoral.toasty.Toasty

/**
 * Keeps no copy of the form data; the bound widgets are the only source of the values, and they
 * are read whenever the presenter asks.
 */
class LoginSignUpFragment: Fragment(), RegisterContract.View {
    private lateinit var presenter: RegisterContract.Presenter

    /**
     * Null while no dialog is on screen; showLoading creates it and clears it again.
     */
    private var progressDialog: ProgressDialog? = null

    private lateinit var recoverBtn: AppCompatButton
    private lateinit var signUpBtn: AppCompatButton
    private lateinit var countryBtn: AppCompatButton
    private lateinit var phoneEt: AppCompatEditText
    private lateinit var nameEt: AppCompatEditText
    private lateinit var lastnameEt: AppCompatEditText
    private lateinit var emailEt: AppCompatEditText
    private lateinit var passwordEt: AppCompatEditText
    private lateinit var invitationCodeEt: AppCompatEditText
    private lateinit var termsTv: AppCompatTextView
    private lateinit var termsChk: AppCompatCheckBox
    private lateinit var backBtn: AppCompatImageButton

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Created before any listener is attached, because every click handler below calls into
        // the presenter.
        presenter = RegisterContract.Presenter(this)

        backBtn = view.findViewById(R.id.btn_login_sign_up_back)
        backBtn.setOnClickListener {
            activity?.onBackPressed()
        }

        phoneEt = view.findViewById(R.id.et_login_sign_up_phone)
        nameEt = view.findViewById(R.id.et_login_sign_up_name)
        lastnameEt = view.findViewById(R.id.et_login_sign_up_lastname)
        emailEt = view.findViewById(R.id.et_login_sign_up_email)
        passwordEt = view.findViewById(R.id.et_login_sign_up_password)
        invitationCodeEt = view.findViewById(R.id.et_login_sign_up_invcode)
        termsChk = view.findViewById(R.id.chk_login_sign_up_terms)
        termsTv = view.findViewById(R.id.tv_login_sign_up_terms)
        termsTv.setOnClickListener{
            activity?.let {
                val intent = Navigator.intentOpenBrowser(it, getString(R.string.url_terms))
                activity?.startActivity(intent)
            }
        }

        countryBtn = view.findViewById(R.id.btn_login_sign_up_country)
        countryBtn.setOnClickListener {
            showSelectCountry()
        }
        signUpBtn = view.findViewById(R.id.btn_login_sign_up_register)
        signUpBtn.setOnClickListener {
            presenter.actionSignUp()
        }
        recoverBtn = view.findViewById(R.id.btn_login_sign_up_recover)
        recoverBtn.setOnClickListener {
            showDialogRecoverPassword()
        }

        // Called last so that any setInput or showActionRecoverPassword callback the presenter
        // makes finds every lateinit widget already bound; calling it earlier would throw an
        // uninitialized property error.
        presenter.onCreate()
    }

    private fun showDialogRecoverPassword() {
        // Opens a fixed web page in the browser. The arguments are evaluated only when the safe
        // call finds an activity, so the !! here does not run on a detached fragment.
        activity?.startActivity(Navigator.intentOpenBrowser(activity!!, "https://www.signup.example/log-in.asp"))
    }

    private fun showSelectCountry() {
        // Needs presenter.country to be set, otherwise the !! throws; the second element of the
        // picked pair is passed back to processOnCountrySelected.
        SelectCountryFragment()
            .countries(presenter.countries)
            .language(AppUtil.getLocalLanguage())
            .selectedCountry(presenter.country!!.iD_Prefijo)
            .clickCallback(Callback { pair ->
                presenter.processOnCountrySelected(pair.second!!)
            }).show(activity!!.supportFragmentManager, "select_country")
    }

    /**
     * Returns the application context, which outlives this fragment; requireActivity throws if the
     * fragment is not attached.
     */
    override fun mvpContext(): Context =
        requireActivity().applicationContext

    /**
     * Each getter returns the current text at call time; an empty field yields an empty string,
     * not null.
     */
    override fun getInputPhone(): String = phoneEt.text.toString()

    override fun getInputName(): String = nameEt.text.toString()

    override fun getInputLastName(): String = lastnameEt.text.toString()

    override fun getInputEmail(): String = emailEt.text.toString()

    override fun getInputPassword(): String = passwordEt.text.toString()

    override fun getInputInvitationCode(): String = invitationCodeEt.text.toString()

    override fun getInputIsTermsChecked(): Boolean = termsChk.isChecked

    override fun getIndicatorCheckInvitationCode(): String = getString(R.string.pdialog_message_verificando_codigo)

    override fun getIndicatorSignUp(): String = getString(R.string.pdialog_registro_usuario)

    override fun getIndicatorValidatingPhone(): String = getString(R.string.msjrc_validando_telefono)

    /**
     * Does nothing once the fragment is detached, since the whole block sits behind the activity
     * null check.
     */
    override fun goToValidatePin(input: EntradaRegistarUsuario, invitationCode: String) {
        activity?.let {
            val intent = Navigator.activityValidatePin(it)
                .setInputData(input, invitationCode)
                .build()
            activity!!.startActivity(intent)
        }
    }

    override fun goToSignIn(extension: String, password: String, invitationCode: String) {
        activity?.let {
            val intent = Navigator.activityWelcomeFromRegisterIntent(it, extension, password, invitationCode)
            activity!!.startActivity(intent)
            // finishAffinity closes this activity and the ones below it in the task, so pressing
            // back after sign-in cannot return to registration.
            activity!!.finishAffinity()
        }
    }

    override fun setInputEmail(email: String) {
        emailEt.setText(email)
    }

    override fun setInputName(name: String) {
        nameEt.setText(name)
    }

    override fun setInputPhone(phone: String) {
        phoneEt.setText(phone)
    }

    override fun setInputCountry(country: BeanCountry) {
        // "1" selects the Spanish description
        val countryName = if (AppUtil.getLocalLanguage() == "1") country.descripcionES else country.descripcionEN
        // For a country with prefix 51 and name Peru, the button reads "(51) Peru".
        countryBtn.text = "(" + country.iD_Prefijo + ") " + countryName
    }

    override fun showActionRecoverPassword() {
        // The sign-up button is made INVISIBLE rather than GONE, so it keeps its layout space and
        // the surrounding views do not shift.
        recoverBtn.visibility = View.VISIBLE
        signUpBtn.visibility = View.INVISIBLE
    }

    /**
     * Every call made with wantVisible true builds a new indeterminate dialog that cannot be
     * cancelled and stores it in progressDialog. Any other call is treated as a hide request.
     */
    override fun showLoading(wantVisible: Boolean, text: String) {
        if (wantVisible && activity != null) {
            // No dialog is created when the fragment is detached, so the presenter may call this
            // at any time.
            progressDialog = ProgressDialog(activity).apply {
                setMessage(text)
                isIndeterminate = true
                setCancelable(false)
                show()
            }
        } else {
            // Dismisses the dialog only if it is still showing; a hide request with no dialog does
            // nothing.
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
                progressDialog = null
            }
        }
    }

    override fun showErrorIncompleteData() {
        showErrorGeneric(getString(R.string.msj_error_datos_incompletos))
    }

    override fun showErrorInvalidEmail() {
        showErrorGeneric(getString(R.string.error_invalid_email))
    }

    override fun showErrorNoInternet() {
        showErrorGeneric(getString(R.string.error_no_internet))
    }

    /**
     * Server text is shown as given, without a localized wrapper.
     */
    override fun showErrorServer(text: String) {
        showErrorGeneric(text)
    }

    override fun showErrorTermsNotAccepted() {
        showErrorGeneric(getString(R.string.msjrc_error_falta_aceptar_condiciones))
    }

    override fun showErrorValidateServer() {
        showErrorGeneric(getString(R.string.msj_error_producido_servidor))
    }

    override fun showErrorValidatePhoneRegistered() {
        showErrorGeneric(getString(R.string.msjrc_error_existe_telefono))
    }

    override fun showErrorUnknown() {
        showErrorGeneric(getString(R.string.error_unknow))
    }

    override fun showSuccessPasswordSent() {
        activity?.let {
            Toasty.success(it, getString(R.string.message_send_success), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every error message ends up here; when there is no activity the toast is dropped without
     * notice.
     */
    private fun showErrorGeneric(text: String) {
        activity?.let {
            Toasty.error(it, text, Toast.LENGTH_SHORT).show()
        }
    }
}
