/*
 * Lists scheduled meetings by name with a formatted date, and reports taps to an optional
 * listener. Rows are built in onCreateViewHolder and filled in onBindViewHolder. The nested diff
 * callback compares an old and a new meeting list by id, for use with DiffUtil against this
 * adapter.
 */
package com.alretix.gui.custom.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.model.DBScheduledMeeting
import com.alretix.gui.R
import com.alretix.util.Strings

class AdapterScheduledMeeting(
    private val meetings: List<DBScheduledMeeting>,
    private val listener: AdapterScheduledMeeting.OnClickListener? = null
) : RecyclerView.Adapter<AdapterScheduledMeeting.ViewHolder>() {

    interface OnClickListener{
        fun onClick(meeting: DBScheduledMeeting)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_adapter_scheduled_meeting,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return meetings.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = meetings[holder.adapterPosition]
        holder.titleTv.text = item.name
        // The stored date is turned into display text by Strings.parsePreviewImageDate, using the
        // row's context.
        holder.subtitleTv.text =
            Strings.parsePreviewImageDate(holder.itemView.context, item.date)
        holder.itemView.setOnClickListener {
            // The meeting is looked up again from the current position at tap time, rather than
            // captured at bind time.
            listener?.onClick(meetings[holder.adapterPosition])
        }
    }



    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleTv: AppCompatTextView =
            itemView.findViewById(R.id.tv_item_adapter_scheduled_meeting_title)
        var subtitleTv: AppCompatTextView =
            itemView.findViewById(R.id.tv_item_adapter_scheduled_meeting_subtitle)
    }

    class CustomDiffCallback(
        private val oldValues: List<DBScheduledMeeting>,
        private val newValues: List<DBScheduledMeeting>
    ) :
        DiffUtil.Callback() {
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
            // Contents count as equal whenever the ids match. A meeting whose name or date changes
            // under the same id is therefore reported as unchanged, and the diff does not rebind
            // its row.
            return oldValues[oldItemPosition].id == newValues[newItemPosition].id
        }

    }
}
