/*
 * Shows thread items as small cards with a title and a circular photo, loading each photo
 * asynchronously and passing the tapped item to the callback. Binding resets the photo to a
 * placeholder, tags the view with the requested path and starts the load. The load callback checks
 * that tag before touching the view, since a recycled holder may have been rebound in the
 * meantime. The nested diff callback matches items by id and treats them as unchanged while the
 * title also matches.
 */
package com.alretix.gui.custom.adapter

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.entity.ThreadsItem
import com.alretix.util.Strings

class AdapterThreadsItemSimple(
    private val items: List<ThreadsItem>,
    val callback: Callback<ThreadsItem>
) : RecyclerView.Adapter<AdapterThreadsItemSimple.ATIMVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ATIMVH {
        return ATIMVH(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_adapter_threads_items_mini,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ATIMVH, position: Int) {
        val item = items[holder.adapterPosition]
        holder.nameTv.text = item.title

        // The path is for the "thumb" variant of the item's photo, as built by
        // Strings.getThreadsItemPhoto.
        val path = Strings.getThreadsItemPhoto(item, "thumb")
        // The placeholder goes in first, so a recycled row never shows the previous item's photo
        // while the new one loads.
        holder.photoIv.setImageDrawable(
            AppCompatResources.getDrawable(
                holder.itemView.context,
                R.drawable.ic_inbox_create_chat_group
            )
        )
        holder.photoIv.tag = path
        ImageLoaderManager(holder.itemView.context)
            .setDefaultImage(R.drawable.ic_inbox_create_chat_group)
            .setSource(path)
            .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                override fun onLoaded(bitmap: Bitmap?) {
                    // Skip the result if the row has since been bound to another photo.
                    if (holder.photoIv.tag != path) return
                    // A null bitmap, e.g. from a failed load, sets the group placeholder icon
                    // again.
                    if (bitmap != null)
                        holder.photoIv.setImageBitmap(bitmap)
                    else
                        holder.photoIv.setImageDrawable(
                            AppCompatResources.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_inbox_create_chat_group
                            )
                        )
                }
            })

        // The item is captured at bind time, so the callback receives the item this row showed
        // when it was last bound.
        holder.card.setOnClickListener { callback.done(item) }
    }

    open class ATIMVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var card: CardView = itemView.findViewById(R.id.card_container)
        var photoIv: MaddogCircleImageView = itemView.findViewById(R.id.civ_photo)
        var nameTv: AppCompatTextView = itemView.findViewById(R.id.tv_name)
    }

    override fun getItemCount(): Int {
        return items.size
    }


    class ChatListDiffCallback(
        private val oldValues: List<ThreadsItem>,
        private val newValues: List<ThreadsItem>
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

        /**
         * Only id and title are compared, so a changed photo on its own does not cause the row to
         * be rebound.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return (oldValues[oldItemPosition].id == newValues[newItemPosition].id)
                && (oldValues[oldItemPosition].title == newValues[newItemPosition].title)
        }

    }
}
