/*
 * Declares what a screen for creating a single chat must provide: three separate loading toggles,
 * info and error messages, navigation to the resulting conversation, and two ways to fill its user
 * lists.
 */
package com.alretix.core.view

import android.content.Context

import com.alretix.core.model.ChatUserModel

interface MakeSingleChatView {

    fun mvpContext(): Context

    fun showLoadingSearchingUsers(wantVisible: Boolean)
    fun showLoadingLoadBusinessUsers(wantVisible: Boolean)
    fun showLoadingCreatingChat(wantVisible: Boolean)

    fun showInfo(text: String)
    fun showError(text: String)
    fun goToConversation(chatId: String, isPreviousChat: Boolean)
    fun setupLocalUsers(localUsers: List<ChatUserModel>, businessUsers: List<ChatUserModel>)
    /**
     * Remote search results arrive together with both local lists in one call.
     */
    fun setupRemoteUsers(users: List<ChatUserModel>, localUsers: List<ChatUserModel>,
                         businessUsers: List<ChatUserModel>)

}
