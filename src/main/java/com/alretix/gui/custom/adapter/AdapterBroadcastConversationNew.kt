/*
 * Shows broadcast messages in a RecyclerView and leaves all row drawing to the viewholder classes.
 * getItemViewType passes the message's contentType through unchanged, onCreateViewHolder maps it
 * to an image or a text layout and holder, and onBindViewHolder decides whether a date header is
 * needed before calling the holder's draw. callbackImage, nameOwner and photoOwner are read on
 * every bind, so assigning them affects rows bound afterwards, not rows already on screen.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.viewholder.ViewHolderBroadcastConversationBase
import com.alretix.gui.custom.viewholder.ViewHolderBroadcastConversationImage
import com.alretix.gui.custom.viewholder.ViewHolderBroadcastConversationText
import com.alretix.util.Strings

class AdapterBroadcastConversationNew(val context: Context,
                                      val messages: List<ChatMessageModel>) :
        RecyclerView.Adapter<ViewHolderBroadcastConversationBase>() {

    var callbackImage: Callback<Pair<ChatMessageModel, ImageView>>? = null
    var nameOwner: String = ""
    var photoOwner: String = ""

    /**
     * The raw contentType becomes the view type, so each distinct value gets its own recycling
     * pool even when several values share the text layout.
     */
    override fun getItemViewType(position: Int): Int = messages[position].contentType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBroadcastConversationBase {
        // content types 1 and 5 are images, everything else is shown as text
        val layoutType: Int = when (viewType) {
            0 -> R.layout.item_broadcast_conversation_new_text
            1 -> R.layout.item_broadcast_conversation_new_image
            5 -> R.layout.item_broadcast_conversation_new_image
            else -> R.layout.item_broadcast_conversation_new_text
        }
        // Inflating with the parent and attachToRoot false gives the row the parent's layout
        // params without adding it, because RecyclerView attaches rows itself.
        val view = LayoutInflater.from(parent.context).inflate(layoutType, parent, false)
        return when (viewType) {
            0 -> ViewHolderBroadcastConversationText(view)
            1 -> ViewHolderBroadcastConversationImage(view)
            5 -> ViewHolderBroadcastConversationImage(view)
            else -> ViewHolderBroadcastConversationText(view)
        }
    }

    override fun getItemCount(): Int = messages.size

    /**
     * Position 0 has no previous message, so it always gets a header and draw receives null as
     * previousMessage. For later rows the header appears only when the formatted date strings
     * differ; two messages with the same parseChatConversationDate result share one header.
     */
    override fun onBindViewHolder(holder: ViewHolderBroadcastConversationBase, position: Int) {
        val currentMessage = messages[holder.adapterPosition]
        var previousMessage: ChatMessageModel? = null
        var isNewHeader = true
        if (holder.adapterPosition > 0) {
            previousMessage = messages[holder.adapterPosition - 1]
            isNewHeader = Strings.parseChatConversationDate(previousMessage.date) !=
                    Strings.parseChatConversationDate(currentMessage.date)
        }
        holder.showHeaderDate(isNewHeader)
        holder.draw(this.context, currentMessage, previousMessage, this.callbackImage, this.nameOwner, this.photoOwner)
    }

}
