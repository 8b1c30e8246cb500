/*
 * Loads scheduled meetings for a screen, first getting a session token by logging in again with
 * the stored email and password. The token lives only in the presenter, so a new Presenter always
 * starts with renewal. After a successful login the token is kept and actionGetMeeting runs.
 */
package com.alretix.core.contract

import android.content.Context
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.DBScheduledMeeting
import com.alretix.core.model.UserModel
import com.alretix.core.utility.Callback

class ListMeetingsContract {

    interface View {

        fun mvpContext(): Context
        fun loadingGetMeeting(show: Boolean)
        fun errorServer()
        fun setMeetings(meetings: List<DBScheduledMeeting>)
        fun errorRenewSession(errorMessage: String?)

    }

    class Presenter(private val view: View) {

        private val logic: LogicAlreTix
        private var token = ""

        fun subscribe() {
            // An empty token means no login has succeeded yet in this presenter, so the stored
            // password is used to get one.
            if (token.isNotEmpty()) {
                view.loadingGetMeeting(true)
                actionGetMeeting()
            } else {
                val settingsPreference = logic.password
                actionRenewToken(settingsPreference)
            }
        }

        fun actionRenewToken(noEncryptPassword: String) {
            view.loadingGetMeeting(true)
            // Throws if the logic layer holds no session.
            val sessionUserModel: UserModel = logic.session!!
            logic.veetingLogin(
                sessionUserModel.email,
                noEncryptPassword,
                object : Callback<Pair<String, String>> {

                    override fun done(result: Pair<String, String>) {
                        // An empty first value means success and the second holds the token.
                        // Otherwise the indicator is hidden and the first value is shown as the
                        // error.
                        if (result.first!!.isEmpty()) {
                            token = result.second!!
                            actionGetMeeting()
                        } else {
                            view.loadingGetMeeting(false)
                            view.errorRenewSession(result.first!!)
                        }
                    }
                })
        }

        private fun actionGetMeeting() {}

        init {
            logic = Logic.get(view.mvpContext())
        }
    }
}
