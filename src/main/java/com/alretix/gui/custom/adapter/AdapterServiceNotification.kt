/*
 * Binds channel broadcast messages to notification rows. Each row's view holder is handed both its
 * own message and the one before it, so the holder's draw receives the two together.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.model.ChannelMassiveMessageModel
import com.alretix.gui.R
import com.alretix.gui.custom.viewholder.ViewHolderServiceNotification

class AdapterServiceNotification(
    val context: Context,
    val messages: List<ChannelMassiveMessageModel>
) : RecyclerView.Adapter<ViewHolderServiceNotification>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderServiceNotification {
        val itemView:View =  LayoutInflater.from(parent.context).inflate(R.layout.item_service_notification_message, parent, false)
        return ViewHolderServiceNotification(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolderServiceNotification, position: Int) {
        // The first row has no predecessor and gets null; every later row gets the message one
        // position above it.
        var prev: ChannelMassiveMessageModel? = null;
        if(holder.adapterPosition != 0)
            prev = messages[holder.adapterPosition -1]
        holder.draw(context, messages[holder.adapterPosition], prev)
    }

    override fun getItemCount(): Int  = messages.size
}
