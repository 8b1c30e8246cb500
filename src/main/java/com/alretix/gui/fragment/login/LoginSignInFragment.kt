/*
 * Fragment that serves as the login screen's view for a LoginContract presenter: it inflates the
 * sign-in layout, routes button clicks to presenter actions, and offers input getters, indicator
 * strings, a progress dialog and toast messages the presenter can use. onViewCreated creates the
 * presenter before wiring any listener and calls presenter.onCreate() last. A permission result
 * with this fragment's request code opens a recover-password dialog whose email and SMS callbacks
 * forward to the presenter; a denial shows an error toast. Toasts are shown only while the
 * fragment has a context.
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
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import com.alretix.core.contract.LoginContract
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.dialog.RecoverPasswordDialogFragment
import com.alretix.gui.utility.Navigator
import com.alretix.util.PermissionUtil
import es.dmoral.toasty.Toasty

class LoginSignInFragment : Fragment(), LoginContract.View {

    private lateinit var presenter: LoginContract.Presenter

    private lateinit var backBtn: AppCompatImageButton
    private lateinit var extensionEt: AppCompatEditText
    private lateinit var passwordEt: AppCompatEditText
    private lateinit var signInBtn: AppCompatButton
    private lateinit var recoverPasswordBtn: AppCompatButton

    /**
     * Nullable so the hide branch can tell whether a dialog exists; the reference is cleared after
     * a dismiss.
     */
    private var progressDialog: ProgressDialog? = null

    companion object {
        /**
         * Only permission results carrying this code are handled; any other code is ignored.
         */
        private const val REQUEST_PERMISSIONS = 101
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_login_sign_in, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Created before the listeners are set, so the lateinit presenter is ready when the first
        // click arrives.
        presenter = LoginContract.Presenter(this)
        // Back
        backBtn = view.findViewById(R.id.btn_login_sign_in_back)
        backBtn.setOnClickListener {
            // If the fragment is detached, activity is null and the click does nothing.
            activity?.onBackPressed()
        }
        // Inputs
        extensionEt = view.findViewById(R.id.et_login_sing_in_extension)
        passwordEt = view.findViewById(R.id.et_login_sign_in_password)
        // Login
        signInBtn = view.findViewById(R.id.btn_login_sign_in_action_login)
        signInBtn.setOnClickListener {
            presenter.actionSignIn()
        }
        // Recover password
        recoverPasswordBtn = view.findViewById(R.id.btn_login_sign_in_action_recover_password)
        recoverPasswordBtn.setOnClickListener {
            // This button opens a web page in a browser; the recover dialog is reached only
            // through onRequestPermissionsResult.
            requireActivity().startActivity(
                Navigator.intentOpenBrowser(context, "https://www.voiceapp.example/log-in.asp")
            )
        }
        // OnCreate
        presenter.onCreate()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // An empty grant array (an interrupted request) counts as a denial, as does any result
            // PermissionUtil rejects.
            if (grantResults.isNotEmpty() && PermissionUtil.isPermissionsGranted(grantResults)) {
                showDialogRecoverPassword()
            } else {
                showErrorGeneric(getString(R.string.permission_denied_message))
            }
        }
    }

    private fun showDialogRecoverPassword() {
        // The dialog is shown under the tag "recover_pass" only while an activity is attached.
        activity?.let {
            RecoverPasswordDialogFragment().apply {

                setEmailCallback(object : Callback<Pair<Boolean, String>> {
                    override fun done(value: Pair<Boolean, String>) {
                        // The !! operators throw if the dialog delivers a pair with a null
                        // element.
                        presenter.actionRecoverPasswordByMail(value.first!!, value.second!!)
                    }
                })

                setPhoneCallback(object : Callback<Pair<String, String>> {
                    override fun done(value: Pair<String, String>) {
                        presenter.actionRecoverPasswordBySms(value.first!!, value.second!!)
                    }
                })

            }.show(it.supportFragmentManager, "recover_pass")
        }
    }

    // MVP - View

    override fun mvpContext(): Context = requireActivity().applicationContext

    override fun setPreviousExtension(extension: String) {
        // An empty value leaves the field and focus as they are; a value such as "204" fills the
        // extension field and moves focus to the password.
        if (extension.isNotEmpty()) {
            extensionEt.setText(extension)
            passwordEt.requestFocus()
        }
    }

    /**
     * The raw field text is returned without trimming, so a field holding only spaces is not empty
     * here.
     */
    override fun getInputExtension(): String = extensionEt.text.toString()

    override fun getInputPassword(): String = passwordEt.text.toString()

    override fun getIndicatorSignIn(): String = getString(R.string.indicator_signing_in)

    override fun getIndicatorRecoverPassword(): String = getString(R.string.msjis_enviando_contrasena)

    override fun goToHome() {
        activity?.let {
            val intent = Navigator.activityInitialSetupIntent(it)
            activity?.startActivity(intent)
            // Clears this activity and those below it in the task, so Back cannot return to login.
            activity?.finishAffinity()
        }
    }

    override fun showLoading(wantVisible: Boolean, text: String) {
        if (wantVisible) {
            // Indeterminate and not cancelable, so the user cannot close it; only
            // showLoading(false, …) removes it.
            progressDialog = ProgressDialog(activity)
            progressDialog?.setMessage(text)
            progressDialog?.isIndeterminate = true
            progressDialog?.setCancelable(false)
            progressDialog?.show()
        } else {
            if (progressDialog != null) {
                // The reference is cleared only if the dialog was still showing; otherwise it is
                // kept.
                if (progressDialog!!.isShowing) {
                    progressDialog?.dismiss()
                    progressDialog = null
                }
            }
        }
    }

    override fun showErrorInvalidExtension() {
        showErrorGeneric(getString(R.string.msjis_error_falta_extension))
    }

    override fun showErrorInvalidPassword() {
        showErrorGeneric(getString(R.string.msj_error_falta_clave))
    }

    override fun showErrorInvalidCredentials() {
        showErrorGeneric(getString(R.string.msj_error_datos_incompletos))
    }

    override fun showErrorInternet() {
        showErrorGeneric(getString(R.string.error_no_internet))
    }

    override fun showErrorFirebase() {
        showErrorGeneric(getString(R.string.error_server_no_respond))
    }

    /**
     * The server's text is shown exactly as received.
     */
    override fun showErrorServer(text: String) {
        showErrorGeneric(text)
    }

    override fun showSuccessSendPassword() {
        if (context != null) {
            Toasty.success(
                requireContext(),
                getString(R.string.msjis_info_envio_mail),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // MVP - View ends here

    private fun showErrorGeneric(text: String) {
        // Checking context first stops requireContext from throwing when the fragment is detached;
        // in that case the message is dropped.
        if (context != null) {
            Toasty.error(requireContext(), text, Toast.LENGTH_SHORT).show()
        }
    }
}
