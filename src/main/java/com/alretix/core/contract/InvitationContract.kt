/*
 * Backs an invitations screen: the Presenter loads invitation threads from the logic layer into a
 * list it owns, accepts invitations on click and subscribes the user to broadcasts. The view
 * supplies the Context and receives every result. Subscription results come back as a Pair whose
 * first value is empty on success and otherwise holds an error message.
 */
package com.alretix.core.contract

import android.content.Context
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.manager.ContactManager
import com.alretix.core.utility.Callback
import com.alretix.gui.entity.ThreadsItem
import com.alretix.util.Checker

class InvitationContract {

    interface View {

        fun mvpContext(): Context

        fun setupInvitations(invitations: List<ThreadsItem>)

        fun showIndicatorSuscribing(showIndicatorSuscribing: Boolean)

        fun showErrorGeneric(error: String)

        fun showSuccessRequestSent()

        fun showErrorNoInternet()

        fun showErrorEmptyField()

        fun goToConversation(idConversation: String)

        fun notifyThreadsItemCreated(broadcastId: String)

        fun mvpFinishActivity()

    }

    class Presenter(private val view: View) {

        private val logic: LogicAlreTix = Logic.get(view.mvpContext())
        private val items: MutableList<ThreadsItem>

        /**
         * Refills the same list instance rather than replacing it, so the view is handed the
         * presenter's own list each time.
         */
        fun setupData() {
            items.clear()
            items.addAll(logic.threadsInvitations)
            view.setupInvitations(items)
        }

        fun processOnBroadcastClicked(item: ThreadsItem) {
            // Only items whose type is 3 react, and any other click is ignored. The invitation is
            // marked accepted before navigating, and the screen is closed last.
            if (item.type == 3) {
                logic.setInvitationStatusAccepted(item)
                view.goToConversation(item.id)
                view.notifyThreadsItemCreated(item.id)
                view.mvpFinishActivity()
            }
        }

        fun subscribeUser(broadcastId: String) {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                val isSaved = logic.isBroadcastSaved(broadcastId)
                // An already saved broadcast opens directly, with no subscription call and no
                // indicator.
                if (isSaved) {
                    view.goToConversation(broadcastId)
                } else {
                    view.showIndicatorSuscribing(true)
                    logic.subscribeBroadcast(
                        broadcastId,
                        ContactManager(view.mvpContext()),
                        object : Callback<Pair<String, String>> {
                            override fun done(result: Pair<String, String>) {
                                view.showIndicatorSuscribing(false)

                                // On success the screen closes in both branches; on error it stays
                                // open and shows the message. A second value equal to the sentinel
                                // string shows the request-sent message instead of opening a
                                // conversation.
                                if (result.first!!.isEmpty()) {
                                    val conversationId = result.second!!
                                    if (conversationId != "threads.alretix_isPrivateChat") {
                                        // This unqualified call reaches the presenter's private
                                        // goToConversation, not the view's, so the broadcast's
                                        // active status is checked before navigating.
                                        goToConversation(conversationId)
                                    } else {
                                        view.showSuccessRequestSent()
                                    }
                                    view.mvpFinishActivity()
                                } else {
                                    view.showErrorGeneric(result.first!!)
                                }
                            }
                        })
                }
            } else {
                view.showErrorNoInternet()
            }
        }

        private fun goToConversation(broadcastId: String) {
            val broadcastStatus = logic.isBroadcastStatusActive(broadcastId)
            if (broadcastStatus) {
                view.goToConversation(broadcastId)
            } else {
                view.showSuccessRequestSent()
            }
        }

        init {
            items = ArrayList()
        }
    }
}
