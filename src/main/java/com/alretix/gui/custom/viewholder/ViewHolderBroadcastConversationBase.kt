/*
 * Shared base for broadcast conversation rows. Subclasses supply header-date visibility and
 * drawing, and any of them can ask whether two messages fall in the same displayed hour.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.util.Strings

abstract class ViewHolderBroadcastConversationBase(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun showHeaderDate(wantVisible: Boolean)

    abstract fun draw(context: Context, chatMessage: ChatMessageModel,
                      previousMessage: ChatMessageModel?,
                      callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?, name: String, photo: String)

    /**
     * Both dates go through Strings.parseChatConversationHour with the same context, so two
     * messages count as the same hour exactly when their formatted strings are equal.
     */
    fun isPreviousMessageWithSameHour(
        context: Context,
        currentMessage: ChatMessageModel,
        previousMessage: ChatMessageModel
    ): Boolean {
        val currentHour = Strings.parseChatConversationHour(context, currentMessage.date)
        val previousHour = Strings.parseChatConversationHour(context, previousMessage.date)

        return currentHour == previousHour
    }
}
