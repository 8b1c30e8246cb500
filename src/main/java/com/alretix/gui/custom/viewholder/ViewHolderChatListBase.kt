/*
 * Declares the binding contract for chat-list rows: each subclass fills its item view from a
 * ThreadsItem and wires the given click and long-click callbacks.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.utility.Callback
import com.alretix.gui.entity.ThreadsItem

abstract class ViewHolderChatListBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun draw(context: Context,
                      threadsItem: ThreadsItem,
                      clickCallback: Callback<ThreadsItem>,
                      longClickCallback: Callback<ThreadsItem>)
}
