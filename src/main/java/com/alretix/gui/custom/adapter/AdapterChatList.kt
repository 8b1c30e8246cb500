/*
 * Feeds a RecyclerView with chat threads, drawing every row in one of two styles chosen by
 * styleLayout. onCreateViewHolder inflates the layout for the view type and wraps it in the
 * matching holder, and onBindViewHolder hands drawing and both click callbacks to that holder.
 * updateThreadsItems diffs the current list against a new one with ChatListDiffCallback, refills
 * the shared mutable list in place, and then sends fine-grained change notifications instead of a
 * full refresh.
 */
package com.alretix.gui.custom.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.viewholder.ViewHolderChatListBase
import com.alretix.gui.custom.viewholder.ViewHolderChatListClassic
import com.alretix.gui.custom.viewholder.ViewHolderChatListInbox
import com.alretix.gui.entity.ThreadsItem

/**
 * threadsItems is the list every row reads, and updateThreadsItems clears and refills it in place.
 */
class AdapterChatList(
    val threadsItems: MutableList<ThreadsItem>,
    val clickCallback: Callback<ThreadsItem>,
    val longClickCallback: Callback<ThreadsItem>
) : RecyclerView.Adapter<ViewHolderChatListBase>() {

    /*
    viewtype 1 - big chat items style (Google Inbox)
    viewtype 0 - standart chat items style (WhatsApp)
     */

    var styleLayout: Int = 1

    /**
     * Every position returns the same value, so all rows share one style, and any value other than
     * 1 selects the classic layout.
     */
    override fun getItemViewType(position: Int): Int {
        return styleLayout
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolderChatListBase {
        // This check and the one below must stay in step so each holder receives the layout it
        // expects: 1 gives the big layout with the Inbox holder, anything else gives the classic
        // layout with the Classic holder.
        val layout: Int = if (viewType == 1) {
            R.layout.item_adapter_list_chat_big
        } else {
            R.layout.item_adapter_list_chat_classic
        }

        // attachToRoot is false because RecyclerView attaches the row view itself.
        val itemView: View = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return if (viewType == 1) {
            ViewHolderChatListInbox(itemView)
        } else {
            ViewHolderChatListClassic(itemView)
        }
    }

    override fun getItemCount(): Int {
        return threadsItems.size
    }

    override fun onBindViewHolder(holder: ViewHolderChatListBase, position: Int) {
        holder.draw(holder.itemView.context, threadsItems[holder.adapterPosition], clickCallback, longClickCallback)
    }

    fun updateThreadsItems(newItems: List<ThreadsItem>) {
        // The callback holds threadsItems itself rather than a copy, so calculateDiff has to run
        // fully before the list is cleared below.
        val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(ChatListDiffCallback(threadsItems, newItems))
        threadsItems.clear()
        threadsItems.addAll(newItems)
        // Updates are sent only after the list holds the new items, so item counts already match
        // when RecyclerView applies the moves, inserts and removals.
        diffResult.dispatchUpdatesTo(this)
    }

    class ChatListDiffCallback(
            private val oldValues: List<ThreadsItem>,
            private val newValues: List<ThreadsItem>
    ): DiffUtil.Callback() {

        /**
         * Rows are matched by id, so an item whose id stays the same but whose other fields change
         * gets a change notification instead of a remove and insert.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldValues[oldItemPosition].id == newValues[newItemPosition].id
        }

        override fun getOldListSize(): Int {
            return oldValues.size
        }

        override fun getNewListSize(): Int {
            return newValues.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldValues[oldItemPosition] == newValues[newItemPosition]
        }

    }


}
