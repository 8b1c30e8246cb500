/*
 * Holds the shared state and helpers for chat conversation row holders. Subclasses fill a row in
 * draw and toggle the day header in showHeaderDate. The group flag and the message click callback
 * are stored here through setters so subclasses can read them. The helpers compare a message with
 * the one before it, by owner and by calendar day.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback

import java.util.Calendar

abstract class ViewHolderChatConversationBase(val meExtension: String, itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    protected var isGroup: Boolean = false
    protected var messageClickListener: Callback<androidx.core.util.Pair<ChatMessageModel, ImageView>>? = null

    fun setIsGroup(isGroup: Boolean) {
        this.isGroup = isGroup
    }

    // A message whose id still equals its date is treated as offline
    fun isOfflineMessage(message: ChatMessageModel): Boolean {
        // The Long date is turned into its decimal string, so an id of "1234" matches a date of
        // 1234. A null date throws here through the !! operator.
        return message.idMessage == message.date!!.toString()
    }

    fun isPreviousMessageFromSameOwner(message: ChatMessageModel, previous: ChatMessageModel): Boolean {
        return previous.extensionOwner == message.extensionOwner
    }

    /**
     * Position 0 returns false without touching previous. At any other position, previous and both
     * dates must be non-null, or the !! operators throw.
     */
    fun isPreviousDayEqual(message: ChatMessageModel, currentPosition: Int, previous: ChatMessageModel?): Boolean {
        if (currentPosition == 0) {
            return false
        }

        // Calendar.getInstance uses the device's default time zone, so where a day boundary falls
        // depends on that zone.
        val firstCalendar = Calendar.getInstance()
        firstCalendar.setTimeInMillis(previous!!.date!!)
        val secondCalendar = Calendar.getInstance()
        secondCalendar.setTimeInMillis(message.date!!)

        // All three fields must match. Two times on the same day number in different months differ
        // on MONTH and give false.
        return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR)
                && firstCalendar.get(Calendar.MONTH) == secondCalendar.get(Calendar.MONTH)
                && firstCalendar.get(Calendar.DAY_OF_MONTH) == secondCalendar.get(Calendar.DAY_OF_MONTH)
    }

    abstract fun showHeaderDate(wantVisible: Boolean)

    abstract fun draw(
        context: Context,
        chatMessage: ChatMessageModel,
        previousMessage: ChatMessageModel?,
        replyMessage: ChatMessageModel?,
        query: String,
        callbackExtension: Callback<String>?,
        callbackLongClick: Callback<ChatMessageModel>?,
        callbackPreviousMessage: Callback<ChatMessageModel>?,
        callbackImage: Callback<androidx.core.util.Pair<ChatMessageModel, ImageView>>?
    )

    fun setOnMessageClickListener(onMessageClickListener: Callback<androidx.core.util.Pair<ChatMessageModel, ImageView>>?) {
        this.messageClickListener = onMessageClickListener
    }

}
