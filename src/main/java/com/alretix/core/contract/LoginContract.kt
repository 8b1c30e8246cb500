/*
 * Handles login and password recovery for a login screen. The Presenter reads input from the View,
 * validates it, checks connectivity and calls the logic layer. The logic layer answers through a
 * Callback with a String that is empty on success and otherwise holds an error message to show.
 * onCreate only prefills the last used extension from SettingsPreference. Each action first checks
 * internet access and, when offline, shows the no-internet error without calling the logic layer.
 */
package com.alretix.core.contract

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.setting.SettingsPreference
import com.alretix.core.utility.Callback
import com.alretix.util.Checker
import com.alretix.util.Strings
import com.alretix.util.toSha256

class LoginContract {

    interface View {

        fun mvpContext(): Context

        fun getIndicatorSignIn(): String

        fun getIndicatorRecoverPassword(): String

        fun setPreviousExtension(extension: String)

        fun getInputExtension(): String

        fun getInputPassword(): String

        fun showErrorInternet()

        fun showErrorInvalidExtension()

        fun showErrorInvalidPassword()

        fun showErrorServer(error: String)

        fun showErrorFirebase()

        fun showLoading(show: Boolean, text: String)

        fun showSuccessSendPassword()

        fun showErrorInvalidCredentials()

        fun goToHome()
    }

    class Presenter(private val view: View) {

        private val logic: LogicAlreTix

        fun onCreate() {
            // Prefills the input field with the extension saved in SettingsPreference.
            val settingsPreference: SettingsPreference = SettingsPreference(view.mvpContext())
            view.setPreviousExtension(settingsPreference.getPreviousExtension())
        }


        fun actionSignIn() {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                val email = view.getInputExtension()
                val passwordNoEncrypt = view.getInputPassword()
                // The extension is checked first and stops the action on its own. A value of only
                // spaces counts as empty because it is trimmed.
                if (email.trim().length == 0) {
                    view.showErrorInvalidExtension()
                    return
                }
                // The password is trimmed only for this emptiness check; the untrimmed value is
                // what gets sent.
                if (passwordNoEncrypt.trim().length == 0) {
                    view.showErrorInvalidPassword()
                } else {
                    //Show loading
                    view.showLoading(true, view.getIndicatorSignIn())
                    // The password goes out twice: as its SHA-256 hash via toSha256 and as the
                    // plain input.
                    logic.signIn(
                        view.mvpContext(),
                        email,
                        passwordNoEncrypt.toSha256(),
                        passwordNoEncrypt,
                        false,
                        object : Callback<String> {
                            override fun done(result: String) {
                                if (result.isEmpty()) {
                                    // Loading is hidden and the home screen opened before the
                                    // messaging token request starts. That request is asynchronous
                                    // and does not change the login outcome.
                                    view.showLoading(false, "")
                                    view.goToHome()
                                    FirebaseMessaging.getInstance().getToken()
                                        .addOnCompleteListener(OnCompleteListener { task ->
                                            if (task.isSuccessful) {
                                                val token: String = task.getResult()!!
                                            }
                                        })
                                } else {
                                    // On failure the returned text is shown as a server error, and
                                    // the user stays on the login screen.
                                    view.showLoading(false, "")
                                    view.showErrorServer(result)
                                }
                            }
                        })
                }
            } else {
                view.showErrorInternet()
            }
        }


        fun actionRecoverPasswordByMail(sendByMail: Boolean, valueMailPhone: String) {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                // Only an exactly empty value is rejected; unlike sign-in, the input is not
                // trimmed. sendByMail is passed through unchanged to the logic layer.
                if (valueMailPhone.isEmpty()) {
                    view.showErrorInvalidCredentials()
                } else {
                    view.showLoading(true, view.getIndicatorRecoverPassword())

                    logic.sendPasswordByMail(
                        view.mvpContext(),
                        sendByMail,
                        valueMailPhone,
                        object : Callback<String> {
                            override fun done(result: String) {
                                // The indicator is hidden before either outcome is shown.
                                view.showLoading(false, "")
                                if (result.isEmpty()) {
                                    view.showSuccessSendPassword()
                                } else {
                                    view.showErrorServer(result)
                                }
                            }
                        })
                }
            } else {
                view.showErrorInternet()
            }
        }


        fun actionRecoverPasswordBySms(prefix: String, phone: String) {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                if (phone.isEmpty()) {
                    view.showErrorInvalidCredentials()
                } else {
                    // Only the prefix is cleaned with Strings.clearPhoneWrongCharacters; the phone
                    // number is passed as entered. No loading indicator is shown for this request.
                    val clearPrefix: String = Strings.clearPhoneWrongCharacters(prefix)

                    logic.sendPasswordBySMS(null, clearPrefix, phone, object : Callback<String> {
                        override fun done(result: String) {
                            if (result.isEmpty()) {
                                view.showSuccessSendPassword()
                            } else {
                                view.showErrorServer(result)
                            }
                        }
                    })
                }
            } else {
                view.showErrorInternet()
            }
        }

        init {
            logic = Logic.get(view.mvpContext())
        }
    }
}
