/*
 * Binds one service notification message into a list row. The four text views are looked up once
 * at construction, and draw fills them for each message it is given. The date header shows only
 * when the message's formatted date differs from the previous message's, so consecutive rows on
 * the same day show the date once.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.text.util.Linkify
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.util.LinkifyCompat
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.model.ChannelMassiveMessageModel
import com.alretix.gui.R
import com.alretix.util.Strings

class ViewHolderServiceNotification(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var dateTv: AppCompatTextView
    var hourTv: AppCompatTextView
    var messageTv: AppCompatTextView
    var externalLinkTv: AppCompatTextView

    init {
        dateTv = itemView.findViewById(R.id.tv_item_service_notif_date)
        hourTv = itemView.findViewById(R.id.tv_item_service_notif_hour)
        messageTv = itemView.findViewById(R.id.tv_item_service_notif_message)
        externalLinkTv = itemView.findViewById(R.id.tv_item_service_notif_external_link)
    }

    fun draw(context: Context, message: ChannelMassiveMessageModel, previousMessage: ChannelMassiveMessageModel?) {
        dateTv.text = Strings.parseChatConversationDate(message.date)
        // A null previous message means this is the first row, so its date always shows. Otherwise
        // the formatted strings are compared, so two messages with the same formatted date hide
        // the second header.
        dateTv.visibility = if (previousMessage == null) View.VISIBLE
                            else if (Strings.parseChatConversationDate(previousMessage.date)
                                != Strings.parseChatConversationDate(message.date)) View.VISIBLE
                            else View.GONE
        hourTv.text = Strings.parseChatConversationHour(context, message.date)
        messageTv.text = message.message
        externalLinkTv.text = message.externalLink
        // An empty link collapses its row with GONE, taking no space.
        externalLinkTv.visibility = if (message.externalLink.isNotEmpty()) View.VISIBLE else View.GONE

        // Runs after the link text is set, because it scans the view's current text for web URLs
        // to make clickable.
        LinkifyCompat.addLinks(externalLinkTv, Linkify.WEB_URLS)
    }
}
