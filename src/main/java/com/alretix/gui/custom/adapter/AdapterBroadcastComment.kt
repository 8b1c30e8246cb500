/*
 * Shows chat messages as broadcast comments: each row inflates its own layout, and binding hands
 * the adapter's context and the message at the holder's position to
 * ViewHolderBroadcastComment.draw.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.model.ChatMessageModel
import com.alretix.gui.R
import com.alretix.gui.custom.viewholder.ViewHolderBroadcastComment

class AdapterBroadcastComment(
    val context: Context,
    val messages: List<ChatMessageModel>
) : RecyclerView.Adapter<ViewHolderBroadcastComment>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBroadcastComment {
        // With a null root, the layout params on the XML root element are not applied to the
        // inflated view.
        val view = View.inflate(parent.context, R.layout.item_broadcast_conversation_comment, null)
        return ViewHolderBroadcastComment(view)
    }

    override fun onBindViewHolder(holder: ViewHolderBroadcastComment, position: Int) {
        holder.draw(context, messages[holder.adapterPosition])
    }

    override fun getItemCount(): Int {
        return messages.size
    }
}
