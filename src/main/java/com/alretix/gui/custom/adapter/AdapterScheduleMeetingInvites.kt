/*
 * Shows a list of email and name pairs as rows, each with a delete button. The adapter only reads
 * the list it is given. When delete is tapped it passes the row's current position to the optional
 * callback, leaving any change to the list and any refresh to the caller.
 */
package com.alretix.gui.custom.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.alretix.core.utility.Callback
import com.alretix.gui.R

class AdapterScheduleMeetingInvites(
    private val pairs: List<ItemPairNameEmail>,
    private val callback: Callback<Int>? = null
) : RecyclerView.Adapter<AdapterScheduleMeetingInvites.ASMIVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ASMIVH {
        return ASMIVH(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_adapter_schedule_meet_invite,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ASMIVH, position: Int) {
        val item = pairs[holder.adapterPosition]
        holder.titleTv?.text = item.email
        holder.subtitleTv?.text = if(item.name.isEmpty()) holder.itemView.context.getString(R.string.hnt_email) else item.name
        holder.deleteBtn?.setOnClickListener {
            // The position is read at click time, not bind time, so it reflects any shifts since
            // the row was bound.
            callback?.done(holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int {
        return pairs.size
    }

    data class ItemPairNameEmail(val email: String, val name: String)

    class ASMIVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleTv: MaterialTextView? = itemView.findViewById(R.id.tv_item_adapter_schedule_meet_invite_title)
        var subtitleTv: MaterialTextView? =
            itemView.findViewById(R.id.tv_item_adapter_schedule_meet_invite_subtitle)
        var deleteBtn: AppCompatImageButton? =
            itemView.findViewById(R.id.btn_item_adapter_schedule_meet_invite_del)
    }
}
