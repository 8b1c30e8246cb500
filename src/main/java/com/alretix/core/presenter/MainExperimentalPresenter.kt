/*
 * Drives a screen that lists threads (chats and broadcasts) under three filters: conversations,
 * archive and invitations. `items` is the list the view renders, and each change to it is followed
 * by a notify call that uses the same index, which keeps the view's rows aligned with the list.
 * Delete, archive and unarchive first remove the item locally and then hand it to logic. Logout
 * and broadcast subscription check connectivity first and report back through Callback. Click
 * handling depends on currentFilter, which setupConversations() does not change, so callers must
 * set it to match the filter they load.
 */
package com.alretix.core.presenter

import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.beans.BeanBalance
import com.alretix.core.utility.Callback
import com.alretix.core.view.MainExperimentalView
import com.alretix.gui.entity.ThreadsItem
import com.alretix.util.Checker

class MainExperimentalPresenter
/**
 * Constructor
 * @param view MainExperimentalView
 */ constructor(private val view: MainExperimentalView) {
    // Obtained once from Logic using the view's context.
    private val logic: LogicAlreTix
    // Last balance from a successful refreshBalance(); 0 until then.
    private var balance: Double = 0.toDouble()
    // Public so the view can read it; positions passed to notify calls refer to this list.
    val items: MutableList<ThreadsItem>

    // Starts as FILTER_CONVERSATIONS and decides what clicks and long clicks do.
    var currentFilter: Int = 0

    init {
        this.logic = Logic.get(view.mvpContext())
        this.items = ArrayList()
        this.currentFilter = FILTER_CONVERSATIONS
    }

    /***************************************************************************
     * VIEW INTERACTIONS
     * */

    fun setupInit() {
        refreshUserPhoto()
        setupConversations(FILTER_CONVERSATIONS)
    }

    // Removes the first item with this id, asks logic to delete it and notifies the view at its
    // old index. Example: with ids [a, b, c], deleting "b" removes index 1. An unknown id changes
    // nothing.
    fun actionDeleteChat(chatId: String) {
        var threadsItem: ThreadsItem? = null
        var position = -1
        for (i in items.indices) {
            if (items[i].id == chatId) {
                position = i
                threadsItem = items.removeAt(i)
                break
            }
        }
        // Logic and the view are called only when a match was found.
        if (threadsItem != null && position > -1) {
            logic.deleteThreadsItem(threadsItem)
            view.notifyItemRemoved(position)
        }
    }

    // An empty response means success and moves to login. Any other text is an error message,
    // shown after the loading state is turned off. When offline, no request is made.
    fun actionLogout() {
        if (Checker.isInternetAvailable(view.mvpContext())) {
            view.loadingLogout(true)
            logic.logout(view.mvpContext(), true, object : Callback<String> {
                override fun done(response: String) {
                    if (response.isEmpty()) {
                        view.goToLogin()
                    } else {
                        view.loadingLogout(false)
                        view.errorServer(response)
                    }
                }
            })
        } else {
            view.errorNoInternet()
        }
    }

    // Same lookup as delete, but the removed item is archived through logic.
    fun actionArchiveChat(chatId: String) {
        var threadsItem: ThreadsItem? = null
        var position = -1
        for (i in items.indices) {
            if (items[i].id == chatId) {
                position = i
                threadsItem = items.removeAt(i)
                break
            }
        }
        if (threadsItem != null && position > -1) {
            logic.archiveThreadsItem(threadsItem)
            view.notifyItemRemoved(position)
        }
    }

    // Same lookup as delete, but the removed item is unarchived through logic.
    fun actionUnarchiveChat(chatId: String) {
        var threadsItem: ThreadsItem? = null
        var position = -1
        for (i in items.indices) {
            if (items[i].id == chatId) {
                position = i
                threadsItem = items.removeAt(i)
                break
            }
        }
        if (threadsItem != null && position > -1) {
            logic.unarchiveThreadsItem(threadsItem)
            view.notifyItemRemoved(position)
        }
    }

    // A broadcast that is already saved opens straight away with no request. Otherwise, an empty
    // first value means success and the second value holds the contact id to open. The
    // "threads.alretix_isPrivateChat" marker shows a success message instead of navigating.
    fun actionSuscribeBroadcast(broadcastId: String) {
        if (Checker.isInternetAvailable(view.mvpContext())) {
            if (logic.isBroadcastSaved(broadcastId)) {
                view.goToBroadcast(broadcastId)
            } else {
                view.loadingSuscribe(true)
                logic.subscribeBroadcast(broadcastId, ContactManager(view.mvpContext()), object : Callback<Pair<String, String>> {
                    override fun done(resultPair: Pair<String, String>) {
                        view.loadingSuscribe(false)
                        if (resultPair.first!!.isEmpty()) {
                            val contactId = resultPair.second!!
                            if (contactId == "threads.alretix_isPrivateChat") {
                                view.successSuscribe()
                            } else {
                                view.goToBroadcast(contactId)
                            }
                        } else {
                            view.errorServer(resultPair.first!!)
                        }
                    }
                })
            }
        } else {
            view.errorNoInternet()
        }
    }

    // Sends the session's thumbnail photo to the view.
    fun refreshUserPhoto() {
        val userName = logic.session.thumbnailPhoto
        view.setUserPhoto(userName)
    }

    // Only a result of "1" updates the balance and the view; any other result leaves both
    // unchanged.
    fun refreshBalance() {
        logic.getItyBalance(view.mvpContext(), object : Callback<BeanBalance> {// Getting user session balance.
            override fun done(beanBalance: BeanBalance?) {
                if (beanBalance!!.getResultado() == "1") {
                    this@MainExperimentalPresenter.balance = beanBalance.balance.toDouble()
                    val currentSession = logic.session
                    view.setUserInfoBasic(currentSession!!, balance)
                }
            }
        })
    }

    // Replaces the whole list for the given filter; an unknown filter leaves it empty but still
    // notifies.
    fun setupConversations(filter: Int) {
        items.clear()
        when (filter) {
            FILTER_CONVERSATIONS -> items.addAll(logic.getThreadsItems(false, 0))
            FILTER_INVITATIONS -> items.addAll(logic.threadsInvitations)
            FILTER_ARCHIVE -> items.addAll(logic.threadsArchiveds)
        }
        view.notifyItemsChanged()
    }

    // Types 1 and 2 open a chat, 3 opens a broadcast, and other types do nothing. Under archive
    // and invitations, the item is first removed from the list; an id not found there stops
    // everything.
    fun onThreadsItemClicked(item: ThreadsItem) {
        when (currentFilter) {
            FILTER_CONVERSATIONS ->
                when (item.type) {
                    1, 2 -> view.goToChat(item.id!!)
                    3 -> view.goToBroadcast(item.id!!)
                }

            FILTER_ARCHIVE -> {
                var adapterPosition = -1
                var threadsItem: ThreadsItem? = null
                for (i in this.items.indices) {
                    if (this.items[i]!!.id == item.id) {
                        adapterPosition = i
                        threadsItem = this.items.removeAt(i)
                        break
                    }
                }
                if (threadsItem != null && adapterPosition > -1) {
                    // Navigation runs only after the row removal has been notified.
                    view.notifyItemRemoved(adapterPosition).also {
                        when (item.type) {
                            1, 2 -> view.goToChat(item.id!!)
                            3 -> view.goToBroadcast(item.id!!)
                            else -> {
                            }
                        }
                    }
                }
            }
            // An invitation is marked accepted through logic before its thread opens.
            FILTER_INVITATIONS -> {
                var adapterPosition = -1
                var threadsItem: ThreadsItem? = null
                for (i in this.items.indices) {
                    if (this.items[i]!!.id == item.id) {
                        adapterPosition = i
                        threadsItem = this.items.removeAt(i)
                        break
                    }
                }
                if (threadsItem != null && adapterPosition > -1) {
                    view.notifyItemRemoved(adapterPosition)
                    logic.setInvitationStatusAccepted(item)
                    when (item.type) {
                        1, 2 -> view.goToChat(item.id!!)
                        3 -> view.goToBroadcast(item.id!!)
                    }
                }
            }
        }
    }

    // Invitations have no long-click action.
    fun onThreadsItemLongClicked(item: ThreadsItem) {
        when (currentFilter) {
            FILTER_CONVERSATIONS -> view.askConversation(item)
            FILTER_INVITATIONS -> {
            }
            FILTER_ARCHIVE -> view.askArchive(item)
        }
    }

    // Applies only under the conversations filter. It sets the first matching item's counter to 0
    // and refreshes just that row.
    fun processOnRead(id: String) {
        if (currentFilter == FILTER_CONVERSATIONS && id.isNotEmpty()) {
            var position = -1
            for (i in items.indices) {
                if (items[i].id == id) {
                    items[i].counter = 0
                    position = i
                    break
                }
            }
            if (position > -1) {
                view.notifyItemChanged(position)
            }
        }
    }

    fun processOnRemove(id: String) {

    }

    // Filter codes; each must stay distinct because `when` dispatches on them.
    companion object {
        const val FILTER_CONVERSATIONS = 1
        const val FILTER_ARCHIVE = 2
        const val FILTER_INVITATIONS = 3
    }
}
