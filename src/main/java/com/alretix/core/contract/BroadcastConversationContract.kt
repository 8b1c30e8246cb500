/*
 * Drives one broadcast conversation screen by splitting it into a View, which supplies inputs and
 * renders state, and a Presenter, which holds that state. The Presenter reads the broadcast from
 * the local database and keeps two in-memory lists: messages from the creator and comments from
 * everyone else. Incoming new, updated and removed events arrive through the process methods,
 * which ignore any broadcast id other than the one the presenter was built with. User actions
 * check connectivity, call LogicAlreTix asynchronously and feed the results back into the same
 * lists, skipping message ids already present. onCreate must run first, because it fills meId,
 * creatorId and the lists that every later routing step relies on.
 */
package com.alretix.core.contract

import android.content.Context
import android.graphics.Bitmap

import androidx.core.util.Pair

import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.util.Checker
import com.alretix.util.ImageUtil
import com.alretix.util.intentfilter.BroadcasterKt.Sender

/**
 * Groups the View and Presenter types for the broadcast conversation screen and has no members of
 * its own.
 */
class BroadcastConversationContract
{
    // Implemented by the screen: the presenter reads launch and form values through the getInput
    // methods and reports results through the rest.
    interface View
    {
        // The presenter uses this context for Logic.get, connectivity checks and every Sender
        // broadcast, so it must already be valid when the presenter is constructed.
        fun mvpContext(): Context
        fun mvpClose()

        fun getInputBroadcastId(): String
        fun getInputIsCreatedFromMake(): Boolean
        fun getInputIsFromInvitation(): Boolean

        fun getInputText(): String
        fun getInputIsSharingContent(): Boolean
        fun getInputShareValue(): String
        fun getInputShareType(): Int

        // The presenter passes an indicator text when showing the loading state and an empty
        // string when hiding it.
        fun loading(wantVisible: Boolean, text: String)
        fun keepScreenOn(wantScreenOn: Boolean)
        // Returns the text shown through loading while an image is being encoded and sent.
        fun indicatorSendImage(): String
        fun indicatorCloseBroadcast(): String
        fun indicatorUnsuscribeBroadcast(): String
        fun errorNoIntenet()
        fun errorInputTextInvalid()
        fun errorServer(text: String)
        fun infoBroadcastFinished()
        fun infoUserUnsuscribed()

        fun setInputImage(url: String)
        fun setInputText(text: String)

        fun setName(name: String)
        fun setDescription(description: String)
        fun setPhoto(url: String)

        // Receives true when the signed-in user is the broadcast creator, so the screen can choose
        // which menu actions to offer.
        fun setMenuActions(amICreator: Boolean)

        // Receives the presenter's own list instance, and later additions are announced only
        // through notifyMessageInserted.
        fun setMessages(messages: MutableList<ChatMessageModel>)
        fun setComments(comments: MutableList<ChatMessageModel>)

        fun notifyMessageInserted()
        fun notifyCommentInserted()

        fun startBroadcastReceiver()
        fun goToHome()
    }

    // The view's input getters are read during construction, so they must already return the
    // launch values when this presenter is created.
    class Presenter(val view: View)
    {
        private val logic: LogicAlreTix = Logic.get(view.mvpContext())
        /**
         * Read once: every incoming event is compared with this id, and an empty id makes
         * loadBroadcast send the user home.
         */
        val broadcastId = view.getInputBroadcastId()
        private val isFromMake = view.getInputIsCreatedFromMake()

        /**
         * Stays empty until loadBroadcast finds a session, and is compared with creatorId to
         * decide whether the user is the creator.
         */
        var meId: String = ""
        private var name: String = ""
        private var description: String = ""
        private var originalPhoto: String = ""
        private var mediumPhoto: String = ""
        private var thumbnailPhoto: String = ""

        /**
         * Decides where a message goes: a sender equal to this id lands in messages, and any other
         * sender lands in comments.
         */
        var creatorId = ""
        /**
         * Creator posts in arrival order, where each add is guarded so no idMessage is added twice
         * by the new-message or send paths.
         */
        val messages = mutableListOf<ChatMessageModel>()
        /**
         * Posts from non-creators, which follow the same id check before each add as messages.
         */
        private val comments = mutableListOf<ChatMessageModel>()

        fun onCreate()
        {
            loadBroadcast(true)
        }

        /**
         * Requires all three ids to be non-empty and the broadcast to match, then loads the
         * message locally and does nothing if logic.getChatMessage returns null.
         */
        fun processOnNewMessageReceived(broadcastId: String, messageId: String, senderId: String)
        {
            if (broadcastId.isNotEmpty() && messageId.isNotEmpty() && senderId.isNotEmpty())
            {
                if (broadcastId == this.broadcastId)
                {
                    val chatMessageModel = logic.getChatMessage(messageId)

                    if (chatMessageModel != null)
                    {
                        // For example, with creatorId "a", senderId "a" appends to messages while
                        // senderId "b" appends to comments.
                        if (senderId == creatorId)
                        {
                            // Skips a message already in the list, such as a repeated event or one
                            // the send path has already added.
                            if (messages.filter { it.idMessage == chatMessageModel.idMessage }.isEmpty())
                            {
                                messages.add(chatMessageModel)

                                view.notifyMessageInserted()
                            }
                        }
                        else
                        {
                            if (comments.filter { it.idMessage == chatMessageModel.idMessage }.isEmpty())
                            {
                                comments.add(chatMessageModel)

                                view.notifyCommentInserted()
                            }
                        }

                        // The screen is showing this message, so the unread counter is cleared,
                        // and the chat-read broadcast is sent whatever Boolean the callback
                        // receives.
                        logic.clearChatCounter(broadcastId, object : Callback<Boolean>
                        {
                            override fun done(result: Boolean)
                            {
                                Sender(view.mvpContext()).sendChatRead(broadcastId)
                            }
                        })
                    }
                }
            }
        }

        /**
         * Informs the user, relays a chat-removed broadcast for other receivers and then closes
         * the screen.
         */
        fun processOnRemoved(broadcastId: String)
        {
            if (broadcastId.isNotEmpty())
            {
                if (broadcastId == this.broadcastId)
                {
                    view.infoBroadcastFinished()

                    Sender(view.mvpContext()).sendChatRemoved(broadcastId)

                    view.mvpClose()
                }
            }
        }

        /**
         * Refreshes only the header and menu, because passing false leaves the lists untouched and
         * received messages are not appended again.
         */
        fun processOnUpdated(broadcastId: String)
        {
            if (broadcastId.isNotEmpty())
            {
                if (broadcastId == this.broadcastId)
                {
                    loadBroadcast(false)
                }
            }
        }

        /**
         * Loads the broadcast for the current session, and with isFromOnCreate true also fills the
         * lists and runs the one-time setup steps.
         */
        private fun loadBroadcast(isFromOnCreate: Boolean)
        {
            val user = logic.getSession()
            // With no session or an empty broadcast id there is nothing to load, so the user is
            // sent home.
            if (user != null && broadcastId.isNotEmpty())
            {
                meId = user.userId

                val beanBroadcast = Logic.getDatabase().getBroadcastConversation(user.extension, user.userId, broadcastId)
                name = beanBroadcast.name
                description = beanBroadcast.activity
                originalPhoto = beanBroadcast.photo
                mediumPhoto = beanBroadcast.photoMedium
                thumbnailPhoto = beanBroadcast.photoThumbnail
                creatorId = beanBroadcast.creatorId

                view.setName(name)
                view.setDescription(description)
                view.setPhoto(thumbnailPhoto)
                view.setMenuActions(meId == creatorId)

                // Runs on the first load only, because addAll has no id check and a second call
                // would duplicate every entry.
                if (isFromOnCreate)
                {
                    messages.addAll(beanBroadcast.ownerMessages)

                    comments.addAll(beanBroadcast.comentaries)

                    view.setMessages(messages)
                    view.setComments(comments)

                    // Clears the unread count on opening and tells other receivers through a
                    // chat-read broadcast once the clear completes.
                    logic.clearChatCounter(broadcastId, object : Callback<Boolean>
                    {
                        override fun done(result: Boolean)
                        {
                            Sender(view.mvpContext()).sendChatRead(broadcastId)
                        }
                    })

                    // Shared content is applied only on the first load, so a later refresh does
                    // not overwrite what the user has typed since.
                    processShareInput()

                    // The receiver starts after the lists hold the stored history, so incoming
                    // events are checked against it for duplicates.
                    view.startBroadcastReceiver()

                    // Runs only when the screen was opened straight after this user created the
                    // broadcast.
                    if (isFromMake)
                    {
                        logic.notifyMoreUsersBroadcastFromCreate(broadcastId)
                    }
                }
            }
            else
            {
                view.goToHome()
            }
        }

        /**
         * Sends the typed text as message type 0.
         */
        fun actionSendText()
        {
            val text = view.getInputText()

            // Text such as "   " trims to empty and is rejected before any connectivity check.
            if (text.trim().isNotEmpty())
            {
                if (Checker.isInternetAvailable(view.mvpContext()))
                {
                    // Message type 0: text
                    logic.sendBroadcastMessage(broadcastId, 0, text, object : Callback<Pair<String,ChatMessageModel>>
                    {
                        override fun done(result: Pair<String, ChatMessageModel>)
                        {
                            // The first element is an error text that is empty on success, and the
                            // second is the created message, both asserted non-null.
                            val errorMessage: String = result.first!!

                            if (errorMessage.isEmpty())
                            {
                                // Routes by the local user's id rather than a sender id, and only
                                // the creator path also sends a chat-read broadcast.
                                if (meId == creatorId)
                                {
                                    if (messages.filter { it.idMessage == result.second!!.idMessage }.isEmpty())
                                    {
                                        messages.add(result.second!!)

                                        view.notifyMessageInserted()
                                    }

                                    Sender(view.mvpContext()).sendChatRead(broadcastId)
                                }
                                else
                                {
                                    if (comments.filter { it.idMessage == result.second!!.idMessage }.isEmpty())
                                    {
                                        comments.add(result.second!!)

                                        view.notifyCommentInserted()
                                    }
                                }

                                // The input is cleared only on success, so text that failed to
                                // send stays in the field for another attempt.
                                view.setInputText("")
                            }
                            else
                            {
                                view.errorServer(errorMessage)
                            }
                        }
                    })
                }
                else
                {
                    view.errorNoIntenet()
                }
            }
            else
            {
                view.errorInputTextInvalid()
            }
        }

        /**
         * Encodes the bitmap on an EncoderAsyncTask and then sends the encoded string as message
         * type 1, keeping the screen on and the loader visible until the server answers.
         */
        fun actionSendImage(bitmap: Bitmap)
        {
            if (Checker.isInternetAvailable(view.mvpContext()))
            {
                view.loading(true, view.indicatorSendImage())
                view.keepScreenOn(true)

                ImageUtil.EncoderAsyncTask(bitmap, object : Callback<String>
                {
                    override fun done(result: String)
                    {
                        // Message type 1: encoded image
                        logic.sendBroadcastMessage(broadcastId, 1, result, object : Callback<Pair<String, ChatMessageModel>>
                        {
                            override fun done(result: Pair<String, ChatMessageModel>)
                            {
                                // Both flags are reset before the error check, so success and
                                // failure alike release the loader and the screen lock.
                                view.loading(false, "")
                                view.keepScreenOn(false)
                                val errorMessage: String = result.first!!

                                if (errorMessage.isEmpty())
                                {
                                    if (meId == creatorId)
                                    {
                                        if (messages.filter { it.idMessage == result.second!!.idMessage }.isEmpty())
                                        {
                                            messages.add(result.second!!)

                                            view.notifyMessageInserted()
                                        }

                                        Sender(view.mvpContext()).sendChatRead(broadcastId)
                                    }
                                }
                                else
                                {
                                    view.errorServer(errorMessage)
                                }
                            }
                        })
                    }
                }).execute()
            }
            else
            {
                view.errorNoIntenet()
            }
        }

        /**
         * Leaves the broadcast: an empty result string means success, and any other string is an
         * error text shown to the user.
         */
        fun actionUnsuscribeBroadcast()
        {
            if (Checker.isInternetAvailable(view.mvpContext()))
            {
                view.loading(true, view.indicatorUnsuscribeBroadcast())

                logic.unsubscribeBroadcast(broadcastId, object : Callback<String>
                {
                    override fun done(result: String)
                    {
                        view.loading(false, "")

                        if (result.isEmpty())
                        {
                            view.infoUserUnsuscribed()

                            // Relays removal before closing so that other receivers can drop this
                            // conversation.
                            Sender(view.mvpContext()).sendChatRemoved(broadcastId)

                            view.mvpClose()
                        }
                        else
                        {
                            view.errorServer(result)
                        }
                    }
                })
            }
            else
            {
                view.errorNoIntenet()
            }
        }

        /**
         * Ends the broadcast, and follows the same rule as unsubscribing: an empty result string
         * means success, otherwise the string is shown as an error.
         */
        fun actionCloseBroadcast()
        {
            if (Checker.isInternetAvailable(view.mvpContext()))
            {
                view.loading(true, view.indicatorCloseBroadcast())

                logic.closeBroadcast(broadcastId, object : Callback<String>
                {
                    override fun done(result: String)
                    {
                        view.loading(false, "")

                        if (result.isEmpty())
                        {
                            view.infoBroadcastFinished()

                            Sender(view.mvpContext()).sendChatRemoved(broadcastId)

                            view.mvpClose()
                        }
                        else
                        {
                            view.errorServer(result)
                        }
                    }
                })
            }
            else
            {
                view.errorNoIntenet()
            }
        }

        /**
         * Prefills the input from shared content: type 1 goes into the text field and type 2 is
         * passed as an image url, while an empty value or any other type leaves the input
         * unchanged.
         */
        private fun processShareInput()
        {
            if (view.getInputIsSharingContent())
            {
                if (view.getInputShareValue().isNotEmpty())
                {
                    val shareValue = view.getInputShareValue()
                    if (view.getInputShareType() == 1)
                    {
                        view.setInputText(shareValue)
                    }
                    else if (view.getInputShareType() == 2)
                    {
                        view.setInputImage(shareValue)
                    }
                }
            }
        }
    }
}
