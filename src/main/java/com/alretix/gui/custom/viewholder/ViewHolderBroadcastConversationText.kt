/*
 * Draws a broadcast conversation row whose content is text: a date header, an hour label hidden
 * when the previous message shows the same hour, and the message body. Web links in the body are
 * made clickable and coloured with colorPrimary. A content of "<EMPTY>" shows a bold not-secured
 * indicator in place of the body.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.util.Pair

import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.EmphasisTextView
import com.alretix.util.Strings

class ViewHolderBroadcastConversationText(itemView: View) : ViewHolderBroadcastConversationBase(itemView) {

    var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
    var hourTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_owner_name)
    var contentTv: EmphasisTextView = itemView.findViewById(R.id.tv_item_content)


    override fun showHeaderDate(wantVisible: Boolean) {

        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun draw(
        context: Context, chatMessage: ChatMessageModel,
        previousMessage: ChatMessageModel?,
        callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?, name: String, photo: String
    ) {

        hourTv.text = Strings.parseChatConversationHour(context, chatMessage.date)
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)

        // Visibility is set both ways so a recycled row that hid its hour shows it again. With no
        // previous message, the hour is shown.
        if (previousMessage != null) {

            // Example: at adapter position 0 the hour stays visible even when the previous message
            // formats to the same hour. At position 3, with both hours formatted alike, it is
            // hidden.
            if (adapterPosition > 0 && isPreviousMessageWithSameHour(context, chatMessage, previousMessage)) {

                hourTv.visibility = View.GONE
            } else {

                hourTv.visibility = View.VISIBLE
            }
        } else {

            hourTv.visibility = View.VISIBLE
        }

        if (chatMessage.content == "<EMPTY>") {

            contentTv.text = Strings.CharSequenceStyle()
                .addBold(context.getString(R.string.indicator_message_not_secured))
                .build()
        } else {

            // The text is assigned before LinkifyCompat.addLinks runs, because addLinks adds link
            // spans to the text the view already holds.
            contentTv.text = chatMessage.content
            LinkifyCompat.addLinks(contentTv, Linkify.WEB_URLS)
            contentTv.setLinkTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        }
    }
}
