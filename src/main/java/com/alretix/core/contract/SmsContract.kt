/*
 * Validates a phone and a message and sends an SMS, immediate or scheduled, through the Logic
 * instance obtained from the view context. The checks run in the order internet, phone, message,
 * so only the first failing one is reported. On success it broadcasts a new call-history event,
 * reports success and navigates home.
 */
package com.alretix.core.contract

import android.content.Context
import com.alretix.core.Logic
import com.alretix.core.utility.Callback
import com.alretix.util.Checker
import com.alretix.util.intentfilter.BroadcasterKt.Sender

class SmsContract {

    // region Passive View
    interface View {

        val inputPhone: String
        val inputMessage: String
        val inputDate: Long
        val inputIsScheduled: Boolean

        fun successSendSMS()

        fun navigateHome()

        fun errorNoPhone()
        fun errorNoMessage()
        fun errorNoInternet()
        fun errorServer(text: String)
        fun loading(wantVisible: Boolean)
        fun mvpContext(): Context
    }
    // endregion Passive View

    // region Presenter
    class Presenter(
        private val view: View) {

        // region Acciones
        fun actionSend() {
            if (!Checker.isInternetAvailable(view.mvpContext())) {
                view.errorNoInternet()
                return
            }

            val phone = view.inputPhone
            // Requires at least 8 characters, counted on the untrimmed string, e.g. "1234567"
            // fails and "12345678" passes.
            if (phone.trim().isEmpty() || phone.length < 8) {
                view.errorNoPhone()
                return
            }

            val message = view.inputMessage
            if (message.trim().isEmpty()) {
                view.errorNoMessage()
                return
            }

            val isScheduled = view.inputIsScheduled
            // Read and passed along even when isScheduled is false.
            val scheduleDate = view.inputDate

            view.loading(true)

            // run makes the LogicAlreTix instance the receiver, so this.session below is that
            // instance's session.
            Logic.get(view.mvpContext()).run {
                sendSMS(view.mvpContext(), phone, message, isScheduled, scheduleDate, this.session, object : Callback<String?> {
                    override fun done(error: String?) {
                        view.loading(false)

                        // An empty error string means the send succeeded.
                        if (error!!.isEmpty()) {

                            Sender(view.mvpContext()).sendNewCallHistory()

                            view.successSendSMS()
                            view.navigateHome()
                        } else {
                            view.errorServer(error)
                        }
                    }
                })
            }
        }
        // endregion Acciones
    }
    // endregion Presenter
}
