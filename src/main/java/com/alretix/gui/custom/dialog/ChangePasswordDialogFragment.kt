/*
 * Dialog form for changing a password. It reads a current and a new password and checks that
 * neither is blank after trimming. If both are filled, it builds a RestorePasswordModel, hands it
 * to the callback and closes. The callback is lateinit and must be set through the chainable
 * setCallbackRestorePassword before the send button is tapped. The dialog has no title, ignores
 * outside touches and spans the full width.
 */
package com.alretix.gui.custom.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.alretix.core.model.beans.entradas.RestorePasswordModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import es.dmoral.toasty.Toasty

internal class ChangePasswordDialogFragment : DialogFragment() {

    private lateinit var currentPasswordEt: AppCompatEditText
    private lateinit var newPasswordEt: AppCompatEditText
    private lateinit var callback: Callback<RestorePasswordModel>

    /**
     * Returns this so the call can be chained right after construction.
     */
    fun setCallbackRestorePassword(callback: Callback<RestorePasswordModel>): ChangePasswordDialogFragment {
        this.callback = callback
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        currentPasswordEt = view.findViewById(R.id.etClaveActual)
        newPasswordEt = view.findViewById(R.id.etClaveNueva)

        view.findViewById<AppCompatButton>(R.id.btn_close).setOnClickListener { dismiss() }
        view.findViewById<AppCompatButton>(R.id.btnEnviarClave).setOnClickListener { enviar() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (null != dialog && dialog.window != null)
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Validation shows one message and stops. If both fields are empty, the missing-data message
     * appears. For example, current "abc" with new "  " trims the new value to empty and gives the
     * missing-new-password message. In these cases nothing is sent and the dialog stays open.
     */
    private fun enviar() {
        val oldPasswordText = currentPasswordEt.text.toString().trim()
        val newPasswordText = newPasswordEt.text.toString().trim()

        if (oldPasswordText.isEmpty() && newPasswordText.isEmpty())
            showError(R.string.msjcp_error_falta_datos_clave)
        else if (oldPasswordText.isEmpty())
            showError(R.string.msjcp_error_falta_clave_actual)
        else if (newPasswordText.isEmpty())
            showError(R.string.msjcp_error_falta_clave_nueva)
        else {
            // The keyboard is hidden only while the fragment is attached to an activity.
            if (null != activity) {
                val imm = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(dialog?.window!!.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }

            val restorePasswordWebServiceModel = RestorePasswordModel()
            restorePasswordWebServiceModel.claveAntigua = oldPasswordText
            restorePasswordWebServiceModel.claveNueva = newPasswordText
            // The confirmation field receives the new password again, since the form has only one
            // input for it.
            restorePasswordWebServiceModel.confirmaClave = newPasswordText

            callback.done(restorePasswordWebServiceModel)
            dismiss()
        }
    }

    /**
     * Skips the toast when detached, because requireContext would throw without a context.
     */
    private fun showError(@StringRes resId: Int) {
        if (null != context)
            Toasty.error(requireContext(), getString(resId), Toast.LENGTH_SHORT).show()
    }

}
