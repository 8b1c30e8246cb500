/*
 * Handles the sign-up PIN step: onCreate caches the expected PIN from the sign-up input, starts a
 * 90-second countdown, and requests delivery of that PIN by SMS and email. actionValidatePin
 * compares the typed PIN with the cached one locally and, on a match, registers the user and hands
 * login data for the new extension to the welcome screen. When the countdown ends, the view offers
 * retry and support options, backed by the SMS, call and support-mail actions.
 */
package com.alretix.core.contract

import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.beans.entradas.EntradaInisionSesion
import com.alretix.core.model.beans.entradas.EntradaRegistarUsuario
import com.alretix.core.utility.Callback
import com.alretix.util.AppUtil
import com.alretix.util.Checker
import com.alretix.util.toSha256

class ValidatePinContract {

    // region Passive View
    interface View {

        val inputSignUp: EntradaRegistarUsuario
        val inputInvitationCode: String
        fun goToWelcomeRegister(input: EntradaInisionSesion, invitationCode: String)
        fun showSuccessExtensionCreated(extension: String)
        fun showSuccessSupportMailSent()

        fun showErrorNoInternet()
        fun showErrorInvalidPin()
        fun showErrorGeneric(text: String)

        fun showLoadingRegisteringUser(wantVisible: Boolean)
        fun showLoadingCallNumber(wantVisible: Boolean)
        fun showLoadingSendingSupportMail(wantVisible: Boolean)

        fun counterShow(wantVisible: Boolean)
        fun counterTime(minutes: Int, second: Int)
        fun showRetryAndSendSupportOption(wantVisible: Boolean)

        fun mvpContext(): Context
        fun mvpFinish()
        val inputPin: String
    }
    // endregion Passive View

    // region Presenter
    class Presenter(internal val view: View) {
        private val logic: LogicAlreTix = Logic.get(view.mvpContext())
        /**
         * Filled by logPinDebug during onCreate; while it is empty, every entry fails the length
         * check, so validation cannot pass before onCreate.
         */
        private var pin = ""

        // region Base
        fun onCreate() {
            // Must run first so that the expected PIN is cached before any validation or resend.
            logPinDebug()
            actionSendSmsVerification()
        }
        // endregion Base

        // region Acciones
        fun actionValidatePin() {
            if (!Checker.isInternetAvailable(view.mvpContext())) {
                view.showErrorNoInternet()
                return
            }

            val enteredPin = view.inputPin
            // Compares the untrimmed entry exactly, e.g. with pin "1234", " 1234" passes the
            // trimmed length check but fails equality, and "12345" fails the length check.
            if (enteredPin.trim().isEmpty() || enteredPin.trim().length != 4 || enteredPin != pin) {
                view.showErrorInvalidPin()
                return
            }

            view.showLoadingRegisteringUser(true)

            val input = view.inputSignUp
            // The password is hashed with toSha256 for registration, while the login input built
            // below receives the plain clave.
            logic.registerUserIty(view.mvpContext(),
                    input.idPais,
                    input.telefono,
                    input.clave.toSha256(),
                    input.idioma,
                    input.nombre,
                    input.apellidos,
                    input.zonaHoraria,
                    input.correo, "0000", object : Callback<Pair<String, String>?> {

                override fun done(result: Pair<String, String>?) {
                    view.showLoadingRegisteringUser(false)
                    val error = result!!.first
                    if (error!!.isEmpty()) {
                        // On success second is the new extension, shown to the user and used as
                        // the login anexo.
                        val extension = result.second
                        view.showSuccessExtensionCreated(extension!!)

                        val entradaIniciarSesion = EntradaInisionSesion()
                        entradaIniciarSesion.anexo = extension
                        entradaIniciarSesion.clave = input.clave
                        entradaIniciarSesion.idIdioma = input.idioma

                        view.goToWelcomeRegister(entradaIniciarSesion, view.inputInvitationCode)
                    } else {
                        view.showErrorGeneric(error)
                    }
                }
            })
        }

        fun actionSendSmsVerification() {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                // Counts down SMS_MILLIS_IN_FUTURE (90000 ms) with a tick every second.
                val counter = object : CountDownTimer(SMS_MILLIS_IN_FUTURE, 1000) {

                    override fun onTick(l: Long) {
                        // Integer division splits the remaining time, e.g. l = 75400 gives s = 75,
                        // shown as 1 minute 15 seconds.
                        val s = (l / 1000).toInt()
                        val minutes = s / 60
                        val second = s % 60
                        view.counterTime(minutes, second)
                        view.counterShow(true)
                    }

                    override fun onFinish() {
                        view.counterShow(false)
                        view.showRetryAndSendSupportOption(true)
                    }
                }

                // Retry and support options are hidden while a fresh countdown runs.
                view.showRetryAndSendSupportOption(false)
                counter.start()

                val inputSignUp = view.inputSignUp
                // The prefix id and phone are joined with no separator.
                val prefixAndPhone = inputSignUp.idPrefijo + inputSignUp.telefono

                // Re-read from the input, so it is the same value that logPinDebug cached in the
                // field.
                val pin = inputSignUp.valorPin.pin
                val countryId = inputSignUp.idPais
                val email = inputSignUp.correo

                logic.sendSMSVerification(view.mvpContext(), prefixAndPhone, pin, countryId, object : Callback<String?> {

                    override fun done(s: String?) {

                    }
                })
                logic.sendEmailVerification(email, pin, object : Callback<String?> {

                    override fun done(s: String?) {

                    }
                })
            } else {
                // When offline, the retry and support options appear at once instead of after a
                // countdown.
                view.showErrorNoInternet()
                view.showRetryAndSendSupportOption(true)
            }
        }

        fun actionSendCallVerification() {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                view.showLoadingCallNumber(true)

                logic.validatePinStartCall(view.inputSignUp, object : Callback<String?>  {

                    override fun done(s: String?) {
                        // Only clears the loading indicator; the callback value is not inspected.
                        view.showLoadingCallNumber(false)
                    }
                })
            } else {
                view.showErrorNoInternet()
            }
        }

        fun actionSendSupportMail() {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                view.showLoadingSendingSupportMail(true)

                logic.sendItySupportEmail(view.mvpContext(), view.inputSignUp, object : Callback<String?>  {

                    // The view reports success and finishes regardless of the callback value.
                    override fun done(s: String?) {
                        view.showLoadingSendingSupportMail(false)
                        view.showSuccessSupportMailSent()
                        view.mvpFinish()
                    }
                })
            } else {
                view.showErrorNoInternet()
            }
        }
        // endregion Acciones

        // region Helper
        private fun logPinDebug() {
            val inputSignUp = view.inputSignUp
            // Stores the expected PIN that actionValidatePin compares against.
            pin = inputSignUp.valorPin.pin

            if (AppUtil.isNetworkLogEnabled()) {
                Log.d("#Pin", "pin is $pin")
            }
        }
        // endregion Helper
    }
    // endregion Presenter

    companion object {

        /**
         * 90 seconds, so the counter starts at about 1 minute 30 seconds.
         */
        val SMS_MILLIS_IN_FUTURE = 1000L * 90
    }
}
