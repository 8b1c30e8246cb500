/*
 * Drives the meeting-scheduling screen: the View interface supplies the form inputs and receives
 * loading, result and error callbacks, while Presenter runs the asynchronous work through
 * LogicAlreTix. When a chat id is given, subscribe prefills the title and member queue from the
 * stored conversation, and loadChatMembersEmails then looks up emails one member at a time, each
 * callback advancing a shared index before starting the next lookup. actionSchedule validates the
 * form and then chains a login, whose token feeds the scheduling call. On success the presenter
 * builds a DBScheduledMeeting for an alarm and finishes the view.
 */
package com.alretix.core.contract

import android.content.Context
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ChatUserModel
import com.alretix.core.model.DBScheduledMeeting
import com.alretix.core.model.UserModel
import com.alretix.core.utility.Callback
import com.alretix.util.AppUtil
import com.alretix.util.Checker

class ScheduleMeetingContract {

    // region Passive View
    interface View {

        /**
         * Mutable because subscribe writes the stored conversation name into it.
         */
        var inputTitle: String
        val inputDurationMinutes: Int
        val inputDate: Long
        /**
         * Compared with the session email in getEmailUsers and sent as the member list, so entries
         * are handled as email addresses.
         */
        val inputMembers: List<String>
        /**
         * An empty id means subscribe prefills nothing.
         */
        val inputChatId: String

        fun setInputMembers(members: List<ChatUserModel>)
        fun uiAddUserWithEmail(name: String, email: String)
        fun loadingPrepareChatUsers()
        fun uiChooseUsers(users: List<ChatUserModel>)
        fun uiCreateAlarm(meeting: DBScheduledMeeting)

        fun errorInputSearchUser()
        fun errorIncompleteData()
        fun errorSearchUserNoEmail()
        fun errorSearchUsersServer()
        fun errorSearchUsersEmptyResult()
        fun errorInternalServer()
        fun errorLogin()
        fun errorServer(text: String)

        fun loadingSchedule(wantVisible: Boolean)
        fun loadingSearchUsers(wantVisible: Boolean)
        fun successSchedule()

        fun mvpFinish()
        fun mvpContext(): Context
    }
    // endregion Passive View

    // region Presenter
    class Presenter(
            private val view: View,
            private val logic: LogicAlreTix) {

        /**
         * Conversation members queued for email lookup; only the first MAX_USERS of them are ever
         * visited.
         */
        private val toSearchUser = mutableListOf<ChatUserModel>()
        /**
         * Index in toSearchUser of the member whose lookup is in flight; reset by subscribe and
         * advanced only inside the lookup callback.
         */
        private var currentIndex: Int = 0

        // region Base
        fun subscribe() {
            val chatId = view.inputChatId

            if (chatId.isNotEmpty()) {
                // The session must exist here; the !! throws otherwise.
                val conversation = Logic.getDatabase().getChatConversationForSchedule(logic.session!!.userId, chatId)
                view.inputTitle = conversation.name
                toSearchUser.clear()
                toSearchUser.addAll(conversation.members)
                // Resetting lets a repeated subscribe restart the lookup chain from the first
                // member.
                currentIndex = 0
                view.loadingPrepareChatUsers()
                loadChatMembersEmails()
            }
        }
        // endregion Base

        // region Presenter
        private val MAX_USERS = 5

        fun loadChatMembersEmails() {
            // Bounds the walk, e.g. 8 members give max 5, so indexes 0 to 4 are looked up; 3
            // members give max 3.
            val max = minOf(MAX_USERS, toSearchUser.size)

            // Ends the recursion once every bounded member has been handled.
            if (currentIndex == max) {
                return
            }

            // When offline the chain stops without notifying the view; a later call resumes from
            // currentIndex because nothing resets it here.
            if (Checker.isInternetAvailable(view.mvpContext())) {
                logic.getEmailByExtension(view.mvpContext(), toSearchUser[currentIndex].extension.toString(), object : Callback<String> {
                    override fun done(email: String) {
                        // Members with no email are skipped silently, whereas getUserEmail reports
                        // errorSearchUserNoEmail.
                        if (email.isNotEmpty()) {
                            // currentIndex still points at this member because it is incremented
                            // only after the view call.
                            val annex = AppUtil.formatAnnexLong(toSearchUser[currentIndex].extension)
                            view.uiAddUserWithEmail("(" + annex + ") " + toSearchUser[currentIndex].name, email)
                        }

                        // Advancing and recursing from inside the callback keeps the lookups
                        // strictly sequential, one request at a time.
                        currentIndex++
                        loadChatMembersEmails()
                    }
                })
            }
        }

        fun actionSearchUser(query: String) {
            // The trimmed text is used only for the blank check; the raw query is what gets
            // searched.
            val queryTrim = query.trim()

            if (queryTrim.isEmpty()) {
                view.errorInputSearchUser()
            } else {
                view.loadingSearchUsers(true)
                logic.searchUsers(query, ContactManager(view.mvpContext()), object : Callback<Pair<String, List<ChatUserModel>?>> {
                    override fun done(result: Pair<String, List<ChatUserModel>?>) {
                        // Hidden before branching so that every outcome clears the indicator.
                        view.loadingSearchUsers(false)

                        // first carries error text, empty meaning success; second is read only on
                        // success.
                        val error = result.first!!
                        if (error.isEmpty()) {
                            val chatUsers = result.second!!

                            if (chatUsers.isEmpty()) {
                                view.errorSearchUsersEmptyResult()
                            } else {
                                view.uiChooseUsers(chatUsers)
                            }
                        } else {
                            view.errorSearchUsersServer()
                        }
                    }
                })
            }
        }

        /**
         * Looks up a single user picked from search results; unlike the chained walk, it does not
         * check connectivity first.
         */
        fun getUserEmail(user: ChatUserModel) {
            logic.getEmailByExtension(view.mvpContext(), user.extension.toString(), object : Callback<String?> {

                override fun done(email: String?) {
                    if (email!!.isNotEmpty()) {
                        val annex = AppUtil.formatAnnexLong(user.extension)
                        view.uiAddUserWithEmail("(" + annex + ") " + user.name, email)
                    } else {
                        view.errorSearchUserNoEmail()
                    }
                }
            })
        }

        fun actionSchedule() {
            val members = view.inputMembers
            val title: String = view.inputTitle

            // Rejects a blank title, no members, or more than MAX_USERS members, e.g. 6 entries
            // give errorIncompleteData. The limit is applied before getEmailUsers appends the
            // session email, so 5 entries without it are sent as 6.
            if (title.trim().isEmpty() || view.inputMembers.isEmpty() || members.isEmpty() || members.size > MAX_USERS) {
                view.errorIncompleteData()
                return
            }

            // Cleared either by actionLogin on a login error or by the scheduling callback.
            view.loadingSchedule(true)
            actionLogin()
        }

        private fun actionLogin() {
            val session: UserModel = logic.session!!
            // Uses the session email and stored aesPassword; on success second carries the token
            // passed to getEmailUsers.
            logic.veetingLogin(session.email, logic.aesPassword, object : Callback<Pair<String, String>?>  {

                override fun done(result: Pair<String, String>?) {
                    val error: String = result!!.first!!

                    if (error.isEmpty()) {
                        val token: String = result.second!!
                        getEmailUsers(token)
                    } else {
                        view.loadingSchedule(false)
                        view.errorLogin()
                    }
                }
            })
        }

        /**
         * Schedules the meeting with the login token and re-reads the form inputs, so the values
         * are those present when login finishes.
         */
        private fun getEmailUsers(token: String) {
            val session: UserModel = logic.session!!
            val title: String = view.inputTitle
            val date = view.inputDate
            val durationMinutes = view.inputDurationMinutes
            val members: MutableList<String> = view.inputMembers.toMutableList()

            // Ensures the organizer is included exactly once.
            if (!members.contains(session.email)) {
                members.add(session.email)
            }

            logic.veetingScheduleMeeting(token, title, date, durationMinutes, members, object : Callback<Pair<String, String>?> {

                override fun done(result: Pair<String, String>?) {
                    // Hidden before branching so both the success and the error path clear it.
                    view.loadingSchedule(false)

                    val error: String = result!!.first!!

                    if (error.isEmpty()) {
                        // Success is shown first, then the alarm is handed over before mvpFinish
                        // closes the view.
                        view.successSchedule()

                        val meetingId: String = result.second!!

                        val meeting = DBScheduledMeeting()
                        meeting.id = meetingId
                        meeting.name = title
                        meeting.date = date
                        // The base URL is concatenated directly with "rooms/meeting/" and the id,
                        // with no separator added, e.g. id abc becomes base + "rooms/meeting/abc".
                        meeting.url = "${com.alretix.core.model.conexion.restfull.RestAdapter.getBaseUrl()}rooms/meeting/$meetingId"

                        view.uiCreateAlarm(meeting)

                        view.mvpFinish()
                    } else {
                        // On failure the view stays open with the inputs intact, so the user can
                        // retry.
                        view.errorInternalServer()
                    }
                }
            })
        }
        // endregion Presenter
    }
    // endregion Presenter
}
