/*
 * Declares what a main screen must provide: error and success signals, the user's info, balance
 * and photo, two loading toggles, position-based list change notices, and navigation to a chat or
 * broadcast.
 */
package com.alretix.core.view

import android.content.Context

import com.alretix.core.model.UserModel
import com.alretix.gui.entity.ThreadsItem

interface MainExperimentalView {

    fun mvpContext(): Context

    fun errorNoInternet()
    fun errorServer(text: String)
    fun goToLogin()
    fun successSuscribe()

    fun setUserInfoBasic(user: UserModel, balance: Double)
    fun setUserPhoto(url: String?)

    fun loadingLogout(wantVisible: Boolean)
    fun loadingSuscribe(wantVisible: Boolean)

    fun notifyItemChanged(positionItem: Int)
    fun notifyItemRangeChanged(startPosition: Int, endPosition: Int)
    fun notifyItemInserted(position: Int)
    fun notifyItemRemoved(itemPosition: Int)
    fun notifyItemsChanged()

    fun goToChat(chatId: String)
    fun goToBroadcast(broadcastId: String)
    /**
     * These take the selected thread item itself, not a list position like the notify methods.
     */
    fun askConversation(itemSelected: ThreadsItem)
    fun askArchive(itemSelected: ThreadsItem)

}
