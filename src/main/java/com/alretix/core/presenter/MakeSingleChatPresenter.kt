package com.alretix.core.presenter

import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ChatUserModel
import com.alretix.core.model.beans.BeanCreateSingleChat
import com.alretix.core.utility.Callback
import com.alretix.core.view.MakeSingleChatView
import com.alretix.gui.R
import com.alretix.util.AppUtil
import com.alretix.util.Checker
import com.alretix.util.Mapper

/**
 * Feeds the new single chat screen: the synced contacts that use the app plus the business users
 * of the same mother account, a filter over them while typing, a search on the network when the
 * query is submitted, and opening (or reusing) the single chat with the picked user.
 */
class MakeSingleChatPresenter(val view: MakeSingleChatView) {

    private val logic: LogicAlreTix = Logic.get(view.mvpContext())
    private val contactManager = ContactManager(view.mvpContext())

    /**
     * Business users first, then the contacts that are not business users. This is the list the
     * typed filter runs over.
     */
    private var localUsers: List<ChatUserModel> = ArrayList()
    private var businessUsers: List<ChatUserModel> = ArrayList()

    /**
     * Blocks a second search or chat creation while one is in flight. It is cleared only in the
     * callbacks.
     */
    private var isServiceRunning = false

    fun setupInitialUsers() {
        localUsers = withoutMe(Mapper.convertContactModelArrayToChatUserModelList(contactManager.readAlreTixContacts()))
        view.setupLocalUsers(localUsers, businessUsers)

        view.showLoadingLoadBusinessUsers(true)
        logic.getMotherAccountUsers(contactManager, object : Callback<Pair<String, List<ChatUserModel>>> {
            override fun done(value: Pair<String, List<ChatUserModel>>) {
                view.showLoadingLoadBusinessUsers(false)
                if (value.first.isNullOrEmpty()) {
                    businessUsers = withoutMe(value.second ?: ArrayList())
                    // A contact who is also a business user is listed once, as a business user.
                    val contactsOnly = localUsers.filter { local -> businessUsers.none { it.extension == local.extension } }
                    localUsers = AppUtil.mixFirstWithSecondInOrder(businessUsers, contactsOnly)
                    view.setupLocalUsers(localUsers, businessUsers)
                } else {
                    view.showError(value.first!!)
                }
            }
        })
    }

    /**
     * Filters the local list by name, phone or extension as the user types; a blank query shows
     * the whole list again.
     */
    fun processOnQueryTextChanged(query: String) {
        val text = query.trim()
        if (text.isEmpty()) {
            view.setupLocalUsers(localUsers, businessUsers)
            return
        }
        val filtered = localUsers.filter {
            (it.name ?: "").toLowerCase().contains(text) ||
                    (it.phoneNumber ?: "").toLowerCase().contains(text) ||
                    it.extension.toString().contains(text)
        }
        view.setupLocalUsers(filtered, businessUsers)
    }

    /**
     * Searches the query among all the users of the network.
     */
    fun processOnQueryTextSubmit(query: String) {
        if (isServiceRunning) {
            return
        }
        val text = query.trim()
        if (text.isEmpty()) {
            view.showError(view.mvpContext().getString(R.string.error_query_empty))
            return
        }
        if (!Checker.isInternetAvailable(view.mvpContext())) {
            view.showError(view.mvpContext().getString(R.string.error_no_internet))
            return
        }

        isServiceRunning = true
        view.showLoadingSearchingUsers(true)
        logic.searchUsers(text, contactManager, object : Callback<Pair<String, List<ChatUserModel>>> {
            override fun done(value: Pair<String, List<ChatUserModel>>) {
                isServiceRunning = false
                view.showLoadingSearchingUsers(false)
                val users = value.second ?: ArrayList()
                when {
                    !value.first.isNullOrEmpty() -> view.showError(value.first!!)
                    users.isEmpty() -> view.showInfo(view.mvpContext().getString(R.string.message_no_match_found))
                    // The local list lets the screen show contact names and mark known users.
                    else -> view.setupRemoteUsers(users, localUsers, businessUsers)
                }
            }
        })
    }

    /**
     * Opens the single chat with the user: an existing one is reused, otherwise it is created.
     */
    fun createChat(user: ChatUserModel) {
        if (isServiceRunning) {
            return
        }

        isServiceRunning = true
        view.showLoadingCreatingChat(true)
        logic.createSingleChat(view.mvpContext(), user, object : Callback<BeanCreateSingleChat> {
            override fun done(value: BeanCreateSingleChat) {
                isServiceRunning = false
                view.showLoadingCreatingChat(false)
                if (value.error.isNullOrEmpty() && !value.chatId.isNullOrEmpty()) {
                    view.goToConversation(value.chatId, value.isPreviousChat)
                } else {
                    view.showError(if (value.error.isNullOrEmpty()) view.mvpContext().getString(R.string.error_unknow) else value.error)
                }
            }
        })
    }

    /**
     * The signed-in user may be among the synced contacts; a chat with oneself is not offered.
     */
    private fun withoutMe(users: List<ChatUserModel>): List<ChatUserModel> {
        val me = logic.session?.extension ?: ""
        return users.filter { it.extension.toString() != me }
    }
}
