/*
 * Shows a password-recovery dialog that takes either an email address or a country prefix plus
 * phone number, hands the entered pair to a callback set by the caller, and then dismisses itself.
 * A radio group switches between the two modes. Each switch clears both inputs and the prefix, and
 * in phone mode it tries to prefill the prefix from the SIM or network country. The prefix can
 * also be picked from a SelectCountryFragment. Both callbacks are lateinit, so the setter for the
 * mode in use must be called before the send button is pressed.
 */
package com.alretix.gui.custom.dialog

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat
import androidx.core.util.Pair
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.util.AppUtil
import es.dmoral.toasty.Toasty
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 */
class RecoverPasswordDialogFragment : DialogFragment() {

    private lateinit var emailTv: AppCompatEditText
    private lateinit var phoneTv: AppCompatEditText
    private lateinit var prefixBtn: AppCompatButton
    /**
     * Receives true and the email text exactly as typed, without trimming.
     */
    private lateinit var callbackEmail: Callback<Pair<Boolean, String>>
    /**
     * Receives the prefix and the phone text exactly as typed, without trimming.
     */
    private lateinit var callbackPhone: Callback<Pair<String, String>>
    /**
     * True means email mode. Only the radio group listener changes it.
     */
    private var sendWithEmail = true
    /**
     * An empty value means no country has been chosen, and a send in phone mode is rejected while
     * it stays empty.
     */
    private var prefix = ""

    fun setEmailCallback(callback: Callback<Pair<Boolean, String>>) {
        this.callbackEmail = callback
    }

    fun setPhoneCallback(callback: Callback<Pair<String, String>>) {
        this.callbackPhone = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recover_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.emailTv = view.findViewById<AppCompatEditText>(R.id.et_dialog_recuperar_contrasena_correo)
        this.prefixBtn = view.findViewById<AppCompatButton>(R.id.et_dialog_recuperar_contrasena_prefix)
        this.prefixBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showDialogAskCountry()
            }
        })
        this.phoneTv = view.findViewById<AppCompatEditText>(R.id.et_dialog_recuperar_contrasena_phone)
        val btnEnviarCorreo: RadioGroup = view.findViewById<RadioGroup>(R.id.rg_login_recover_password)
        btnEnviarCorreo.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Any checked id other than the mail option counts as phone mode.
                sendWithEmail = checkedId == R.id.rb_recover_password_mail
                if (sendWithEmail) {
                    emailTv.isEnabled = true
                    prefixBtn.isEnabled = false
                    phoneTv.isEnabled = false
                } else {
                    emailTv.isEnabled = false
                    prefixBtn.isEnabled = true
                    phoneTv.isEnabled = true
                }
                // Both fields and the prefix are reset on every switch, so text typed in one mode
                // cannot be sent in the other.
                emailTv.text!!.clear()
                prefix = ""
                prefixBtn.text = getString(R.string.input_country_code)
                phoneTv.text!!.clear()
                // Only phone mode looks up the SIM country, which may refill the prefix that was
                // just reset.
                if (prefixBtn.isEnabled) {
                    getSimCountry()
                }
            }
        })
        // Selects the email option after the listener is attached, so the listener can set up the
        // email-mode enabled states.
        btnEnviarCorreo.check(R.id.rb_recover_password_mail)
        view.findViewById<AppCompatButton>(R.id.btnEnviarCorreo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // For example, phone mode with an empty prefix gives false whatever the number is,
                // and prefix "34" with a phone of spaces gives false after trimming.
                val validState = when {
                    sendWithEmail -> emailTv.text.toString().trim().length > 0
                    prefix.length > 0 -> phoneTv.text.toString().trim().length > 0
                    else -> false
                }
                if (!validState) {
                    if (context != null)
                        Toasty.error(context!!, getString(R.string.msj_error_datos_incompletos), Toast.LENGTH_SHORT).show()
                } else {
                    if (sendWithEmail) {
                        callbackEmail.done(Pair.create(sendWithEmail, emailTv.text.toString()))
                    } else {
                        callbackPhone.done(Pair.create(prefix, phoneTv.text.toString()))
                    }
                    dismiss()
                }
                // Runs on every press, valid or not, using the button's window token.
                hideKeyboard(view)
            }
        })

        view.findViewById<View>(R.id.btn_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
                hideKeyboard(view)
            }
        })

    }

    /**
     * Does nothing unless READ_PHONE_STATE is granted. Any exception is swallowed, leaving the
     * prefix and button label as they were.
     */
    private fun getSimCountry() {
        if (context != null)
            try {
                if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    val logic: LogicAlreTix = Logic.get(context)
                    val telephonyManager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val countryId: String =
                            if (((try { telephonyManager.line1Number } catch (e: SecurityException) { null }) ?: "").isNotEmpty())
                                telephonyManager.simCountryIso
                            else
                                telephonyManager.networkCountryIso

                    val simCountryIso: String
                    // If both ISO lookups give an empty string, the default locale's country is
                    // used instead, for example "ES".
                    if (countryId.isEmpty()) {
                        val rglasLeAnguaje = Locale.getDefault()
                        simCountryIso = rglasLeAnguaje.country
                    } else
                        simCountryIso = countryId

                    val beanCountry = logic.getCountrybyMCC(context, simCountryIso)
                    // If no country matches, the prefix stays empty and phone sends remain blocked
                    // until one is picked by hand.
                    beanCountry?.let {
                        prefix = it.iD_Prefijo
                        prefixBtn.text = getString(R.string.input_country_code) + ": " + prefix
                    }
                }
            } catch (ignored: Exception) {

            }
    }

    /**
     * Opens the country picker with the current prefix preselected. Picking a country overwrites
     * the prefix and the button label. Nothing is shown when the fragment has no activity.
     */
    private fun showDialogAskCountry() {
        val logic = Logic.get(context)
        if (activity == null) return
        val countriesFragment = SelectCountryFragment()
        val countries: List<BeanCountry> = logic.getCountryList(null, AppUtil.getLocalLanguage())
        countriesFragment.countries(countries).language(AppUtil.getLocalLanguage()).selectedCountry(prefix)
                .clickCallback(object : Callback<Pair<Int, BeanCountry>> {
                    override fun done(item: Pair<Int, BeanCountry>) {
                        prefix = item.second!!.iD_Prefijo
                        prefixBtn.text = getString(R.string.input_country_code) + ": " + prefix
                    }
                }).show(activity!!.supportFragmentManager, "countries")
    }

    /**
     * Needs a non-null context. A null view is a no-op.
     */
    private fun hideKeyboard(v: View?) {
        v?.let {
            val inputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touches outside the dialog do not cancel it, so only the close button or a valid send
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        // Makes the dialog full width and lets its height wrap its content. This is done in
        // onStart, once the dialog window exists.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Commits while allowing state loss, so showing the dialog after state is saved does not
     * throw. An IllegalStateException from the transaction is ignored, and the dialog simply does
     * not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (ignored: IllegalStateException) {
        }
    }

}
