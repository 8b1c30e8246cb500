/*
 * Draws a chat row announcing that a user was added to or removed from a conversation, with a date
 * header and an hour. The message comes from a string resource filled with either the owner name
 * or the annex-formatted content.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.util.Pair

import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.util.AppUtil
import com.alretix.util.Strings

class ViewHolderChatConversationAddRemove(meExtension: String, itemView: View) :
    ViewHolderChatConversationBase(meExtension, itemView) {

    var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
    var contentTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_content)
    var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)

    override fun showHeaderDate(wantVisible: Boolean) {

        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun draw(
        context: Context, chatMessage: ChatMessageModel,
        previousMessage: ChatMessageModel?,
        replyMessage: ChatMessageModel?,
        query: String, callbackExtension: Callback<String>?,
        callbackLongClick: Callback<ChatMessageModel>?,
        callbackPreviousMessage: Callback<ChatMessageModel>?,
        callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?
    ) {

        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)
        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)

        @StringRes val msgResourceId =
            if (chatMessage.contentType == 2)
                // Only contentType 2 selects the removed text. Any other value, such as 0, 1 or 3,
                // selects the added text.
                R.string.add_remove_user_message_removed
            else
                R.string.add_remove_user_message_added

        // Asignamos la información del usuario si la obtenemos
        val nameOwner = chatMessage.nameOwner ?: ""

        // Obtenemos el texto limpio del mensaje
        val formattedText = AppUtil.formatAnnex(chatMessage.content)

        // a continuación obtenemos el texto que se asignará ...
        val contentText = context.getString(msgResourceId, nameOwner)

        // Si el nombre no está vacío...
        contentTv.text = if (nameOwner.isNotEmpty()) {

            "($formattedText) $contentText"
        } else {

            // With no owner name, the formatted content fills the resource argument and no prefix
            // is added. With a name, the row reads "(formatted content) " followed by the message
            // built with that name.
            context.getString(msgResourceId, formattedText)
        }
    }
}
