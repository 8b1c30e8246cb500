/*
 * Runs a registration screen as a presenter that talks to a View interface. onCreate fills in an
 * email from device accounts, and a phone number and country from the SIM or locale. actionSignUp
 * checks the form and may check an invitation code. It then asks the logic layer to validate the
 * phone, and the returned result code decides between a PIN screen, direct registration, or an
 * error. Every server call is asynchronous through a Callback and is wrapped in showLoading(true,
 * ...) and showLoading(false, ""). The country must be set by onCreate or processOnCountrySelected
 * before either action, because both read it with !!.
 */
package com.alretix.core.contract

import android.accounts.AccountManager
import android.content.Context
import android.telephony.TelephonyManager
import android.util.Patterns
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.model.beans.entradas.EntradaRegistarUsuario
import com.alretix.core.model.beans.salidas.SalidaPin
import com.alretix.core.utility.Callback
import com.alretix.util.AppUtil
import com.alretix.util.Checker
import com.alretix.util.Strings
import com.alretix.util.toSha256
import java.util.Locale

/**
 * Holds only the Presenter and the View contract it drives.
 */
class RegisterContract {

    class Presenter(private val view: View) {

        /**
         * Selected country, which supplies the prefix, country id and time zone for sign-up. It
         * stays null until preparePhoneNumber, prepareDefaultCountry or processOnCountrySelected
         * assigns it.
         */
        var country: BeanCountry? = null
        /**
         * Resolved once at construction, so view.mvpContext() must already work when the presenter
         * is created.
         */
        private val logic: LogicAlreTix = Logic.get(view.mvpContext())
        /**
         * SIM number with wrong characters cleared and the country prefix stripped, or empty when
         * none was read. The private actionSignUp compares it with the typed phone to decide
         * whether a PIN step is needed.
         */
        private var phoneOriginal: String = ""
        /**
         * Filled by preparePhoneNumber and searched by index in prepareDefaultCountry.
         */
        val countries: MutableList<BeanCountry> = ArrayList()

        //region Preparation

        fun onCreate() {
            // Email and phone are prepared independently. Each swallows its own exceptions, so a
            // failure in one does not stop the other.
            prepareEmailName()
            preparePhoneNumber()
        }

        fun processOnCountrySelected(country: BeanCountry) {
            this.country = country
            view.setInputCountry(this.country!!)
        }

        fun actionRecoverPassword() {
            // Uses the selected country's prefix and the phone exactly as typed. An empty result
            // string means success, and any other text is shown as a server error.
            logic.sendPasswordBySMS(view.mvpContext(), country!!.iD_Prefijo, view.getInputPhone(),
                    object : Callback<String> {
                        override fun done(result: String) {
                            if (result.isEmpty()) {
                                view.showSuccessPasswordSent()
                            } else {
                                view.showErrorServer(result)
                            }
                        }
                    })
        }

        //endregion Preparation

        fun actionSignUp() {
            // Connectivity is checked before any input is read. Offline, only the no-internet
            // error is shown.
            if (Checker.isInternetAvailable(view.mvpContext())) {
                val inputPhone = view.getInputPhone()
                val inputEmail = view.getInputEmail()
                val inputPassword = view.getInputPassword()
                val inputName = view.getInputName()
                val inputLastName = view.getInputLastName()
                val inputInvitationCode = view.getInputInvitationCode()
                val inputIsTermsChecked = view.getInputIsTermsChecked()

                // Trimming is used only for this emptiness test. The untrimmed values are passed
                // on.
                if (inputPhone.trim().isNotEmpty() &&
                        inputEmail.trim().isNotEmpty() &&
                        inputPassword.trim().isNotEmpty() &&
                        inputName.trim().isNotEmpty() &&
                        inputLastName.trim().isNotEmpty()) {

                    // Format check uses Android's Patterns.EMAIL_ADDRESS, and it runs before the
                    // terms check.
                    if (!Patterns.EMAIL_ADDRESS.matcher(inputEmail).matches()) {
                        view.showErrorInvalidEmail()
                        return
                    }

                    if (!inputIsTermsChecked) {
                        view.showErrorTermsNotAccepted()
                        return
                    }

                    // A non-blank code must be accepted first: sign-up continues only when the
                    // callback returns an empty string. The code itself is not passed on here, and
                    // goToValidatePin and goToSignIn read it again from the view.
                    if (inputInvitationCode.trim().isNotEmpty()) {
                        view.showLoading(true, view.getIndicatorCheckInvitationCode())
                        logic.isInvitationCodeValid(inputInvitationCode, object : Callback<String> {
                            override fun done(result: String) {
                                view.showLoading(false, "")
                                if (result.isEmpty()) {
                                    actionSignUp(inputPhone, inputEmail, inputPassword, inputName, inputLastName)
                                } else {
                                    view.showErrorServer(result)
                                }
                            }
                        })
                    } else {
                        actionSignUp(inputPhone, inputEmail, inputPassword, inputName, inputLastName)
                    }
                } else {
                    view.showErrorIncompleteData()
                }
            } else {
                view.showErrorNoInternet()
            }
        }

        /**
         * Builds the request from the validated fields and the selected country. Spaces in the
         * password, name, phone and last name become %20, while the email is left as is. For
         * example, "Ana María" is stored as "Ana%20María".
         */
        private fun actionSignUp(phone: String, email: String, password: String, name: String,
                                 lastname: String) {

            val input = EntradaRegistarUsuario()
            input.clave = password.replace(" ", "%20")
            input.idioma = AppUtil.getLocalLanguage()
            input.nombre = name.replace(" ", "%20")
            input.idPais = country!!.iD_Pais
            input.telefono = phone.replace(" ", "%20")
            input.zonaHoraria = country!!.iD_Gtm
            input.idPrefijo = country!!.iD_Prefijo
            input.correo = email
            input.apellidos = lastname.replace(" ", "%20")

            //region Verifying internal account (Validación de número de teléfono dentro de AlreTix)

            view.showLoading(true, view.getIndicatorValidatingPhone())
            // The pair's first value is an error text, empty on success. Its second is a SalidaPin
            // whose resultado picks the branch below.
            logic.validateItyPhone(view.mvpContext(), input, object : Callback<Pair<String, SalidaPin>> {
                override fun done(pair: Pair<String, SalidaPin>) {
                    view.showLoading(false, "")

                    if (pair.first!!.isEmpty()) {
                        when (pair.second!!.resultado) {
                            "1" -> {

                                when {
                                    // The typed phone is compared with the SIM-derived one. For
                                    // example, phoneOriginal "600111222" with typed "600111222"
                                    // registers directly. If the typed number differs, or no SIM
                                    // number was read, the PIN data is attached and the PIN screen
                                    // opens.
                                    phoneOriginal != phone -> {
                                        // Si el número de teléfono es diferente que el original,
                                        // se hará validación por PIN
                                        input.valorPin = pair.second!!
                                        view.goToValidatePin(input, view.getInputInvitationCode())
                                    }
                                    else -> actionSignUpExecute(input)
                                }
                            }

                            "0" -> {
                                // Result "0" shows the validation server error.
                                view.showErrorValidateServer()
                            }

                            "2" -> {
                                // Result "2" shows both the recover-password action and the
                                // phone-registered error. Any other code falls through to the
                                // unknown error.
                                view.showActionRecoverPassword()
                                view.showErrorValidatePhoneRegistered()
                            }

                            else -> {
                                view.showErrorUnknown()
                            }
                        }
                    } else {
                        view.showErrorServer(pair.first!!)
                    }
                }
            })

            //endregion Verifying internal account (Validación de número de teléfono dentro de AlreTix)
        }

        //region Execution

        private fun actionSignUpExecute(input: EntradaRegistarUsuario) {
            view.showLoading(true, view.getIndicatorSignUp())
            // The password, already %20-encoded, is hashed with toSha256 only at this point. The
            // other fields go as built, plus the fixed "0000" argument.
            logic.registerUserIty(view.mvpContext(), input.idPais, input.telefono, input.clave.toSha256(), input.idioma,
                    input.nombre, input.apellidos, input.zonaHoraria, input.correo, "0000",
                    object : Callback<Pair<String, String>> {
                        override fun done(pair: Pair<String, String>) {
                            view.showLoading(false, "")

                            if (pair.first!!.isEmpty()) {
                                // On success the second value is handed on as the extension. It
                                // goes with the password as it currently stands in the input
                                // field, unencoded and unhashed.
                                view.goToSignIn(pair.second!!, view.getInputPassword(), view.getInputInvitationCode())
                            } else {
                                view.showErrorServer(pair.first!!)
                            }
                        }
                    })
        }

        //endregion Execution

        //region Preparation methods

        private fun prepareEmailName() {
            // Any failure, such as a missing permission or service, is swallowed, and the email
            // field is then left untouched.
            try {
                var strEmail = ""
                val am = view.mvpContext().getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
                val accounts = am.accounts

                // Picks the first account whose type contains one of these substrings, matched
                // case-sensitively. If none match, an empty email is set.
                for (account in accounts)
                    if (account.type.contains("google") || account.type.contains("hotmail")
                            || account.type.contains("gmail")) {
                        strEmail = account.name
                        break
                    }

                view.setInputEmail(strEmail)
            } catch (ignore: Exception) {
            }

        }

        private fun preparePhoneNumber() {
            try {
                // The country list is loaded in the device language before any lookup that indexes
                // it.
                countries.addAll(logic.getCountryList(view.mvpContext(), AppUtil.getLocalLanguage()))

                val tMgr = view.mvpContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Reading the line number can throw SecurityException without permission, which is
                // treated the same as having no number.
                val mPhoneNumber: String? = try { tMgr.line1Number } catch (e: SecurityException) { null }

                if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
                    phoneOriginal = Strings.clearPhoneWrongCharacters(mPhoneNumber)

                    // The SIM country ISO is looked up through getCountrybyMCC. If no country is
                    // found, the ISO string itself becomes the search key.
                    country = logic.getCountrybyMCC(view.mvpContext(), tMgr.simCountryIso)
                    if (country == null) {
                        prepareDefaultCountry(tMgr.simCountryIso)
                    } else {
                        // The found country's mcc is used as the key for locating its index in
                        // countries.
                        prepareDefaultCountry(country!!.mcc)
                    }
                } else {
                    // Without a SIM number, the network country ISO is the key, and phoneOriginal
                    // stays empty.
                    prepareDefaultCountry(tMgr.networkCountryIso)
                }
            } catch (ignore: Exception) {
            }

        }

        /**
         * Only called inside preparePhoneNumber's try, so an empty countries list makes
         * countries[0] throw there. That exception is swallowed.
         */
        private fun prepareDefaultCountry(cmm: String?) {
            // A null key falls back to the default locale's country.
            val sCountry = cmm ?: Locale.getDefault().country

            // Stays 0 when nothing matches, so the first country in the list becomes the default.
            var position = 0
            for (i in countries.indices) {
                // Case-insensitive match of each country's mcc against the key.
                if (countries[i].mcc.uppercase(Locale.getDefault()) == sCountry.uppercase(Locale.getDefault())) {
                    position = i
                    break
                }
            }

            country = countries[position]

            // Strips "+prefix" first, then a bare prefix. For example, with prefix "34",
            // "+34600111222" becomes "600111222", and the second check then finds no leading "34".
            val iDPrefijo = "+" + country!!.iD_Prefijo
            if (phoneOriginal.isNotEmpty() && phoneOriginal.startsWith(iDPrefijo)) {
                phoneOriginal = phoneOriginal.substring(iDPrefijo.length)
            }

            if (phoneOriginal.isNotEmpty() && phoneOriginal.startsWith(country!!.iD_Prefijo)) {
                phoneOriginal = phoneOriginal.substring(country!!.iD_Prefijo.length)
            }

            // Pushes both the chosen country and the cleaned phone to the screen, even when the
            // phone is empty.
            view.setInputCountry(country!!)
            view.setInputPhone(phoneOriginal)
        }

        //endregion Preparation methods
    }

    //region View interface

    interface View {
        /**
         * Context used for the logic instance, system services and the connectivity check.
         */
        fun mvpContext(): Context

        /**
         * text is one of the indicator strings when showing, and "" when hiding.
         */
        fun showLoading(wantVisible: Boolean, text: String)

        fun showErrorIncompleteData()

        fun showErrorTermsNotAccepted()

        fun showErrorInvalidEmail()

        fun showErrorServer(text: String)

        fun showErrorNoInternet()

        fun showSuccessPasswordSent()

        fun showErrorUnknown()

        fun showErrorValidatePhoneRegistered()

        fun showErrorValidateServer()

        fun showActionRecoverPassword()

        /**
         * Receives the request with valorPin already set, plus the invitation code as currently
         * entered.
         */
        fun goToValidatePin(input: EntradaRegistarUsuario, invitationCode: String)

        /**
         * extension is the second value returned by registerUserIty on success.
         */
        fun goToSignIn(extension: String, password: String, invitationCode: String)

        //region Loading Indicators

        fun getIndicatorCheckInvitationCode(): String

        fun getIndicatorValidatingPhone(): String

        fun getIndicatorSignUp(): String

        //endregion Loading Indicators

        //region Inputs

        fun getInputPhone(): String

        /**
         * Called once during preparation with the prefix-stripped SIM number, or with an empty
         * string.
         */
        fun setInputPhone(phone: String)

        fun getInputEmail(): String

        fun setInputEmail(email: String)

        fun getInputPassword(): String

        fun getInputIsTermsChecked(): Boolean

        fun getInputName(): String

        fun setInputName(name: String)

        fun getInputLastName(): String

        fun getInputInvitationCode(): String

        /**
         * Called on every country change, whether automatic or picked by the user.
         */
        fun setInputCountry(country: BeanCountry)

        //endregion Inputs
    }

    //endregion View interface
}
