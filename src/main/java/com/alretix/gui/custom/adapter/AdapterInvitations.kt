/*
 * Displays invitation threads as cards showing a title, a formatted date, an icon picked from the
 * thread type and an unread counter; tapping a card hands its item to the callback. setItems swaps
 * in the new contents without notifying, so the caller must trigger a refresh afterwards.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.entity.ThreadsItem
import com.alretix.util.Strings

class AdapterInvitations(val context: Context, val callback: Callback<ThreadsItem>) : RecyclerView.Adapter<AdapterInvitations.AIVH>() {

    /**
     * A private list; setItems copies elements into it, so later changes to the caller's list do
     * not reach the adapter.
     */
    private val items: MutableList<ThreadsItem> = ArrayList<ThreadsItem>()


    /**
     * Clearing before adding replaces the contents instead of appending to them. No notify call is
     * made here.
     */
    fun setItems(newItems: List<ThreadsItem>) {
        this.items.clear()
        this.items.addAll(newItems)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AIVH {
        return AIVH(View.inflate(parent.getContext(), R.layout.item_adapter_talks_invitations, null))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: AIVH, position: Int) {
        val item = items[holder.getAdapterPosition()]

        holder.titleTv.setText(item.title)
        holder.subtitleTv.setText(Strings.parsePreviewImageDate(context, item.date))

        // Only types 3, 4 and 5 have their own icons; every other value falls back to the error
        // icon.
        holder.typeIv.setImageResource(when (item.type) {
            4 -> R.drawable.ic_inbox_type_event
            5 -> R.drawable.ic_inbox_type_meeting
            3 -> R.drawable.ic_inbox_type_broadcast
            else -> R.drawable.ic_inbox_type_error
        })

        val counter = item.counter
        holder.counterTv.setText(counter.toString())
        // The badge is hidden for zero or negative counts. INVISIBLE keeps its space, so the title
        // layout does not shift between rows.
        holder.counterTv.setVisibility(if (counter > 0) View.VISIBLE else View.INVISIBLE)
        holder.card.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the item captured at bind time.
                callback.done(item)
            }
        })
    }

    /**
     * Binds the card's child views once when the holder is created.
     */
    open class AIVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var card: CardView = itemView.findViewById(R.id.card_item_invitation)
        var typeIv: AppCompatImageView = itemView.findViewById(R.id.iv_type)
        var titleTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_title)
        var subtitleTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_subtitle)
        var counterTv: AppCompatTextView = itemView.findViewById(R.id.tv_counter)
    }
}
