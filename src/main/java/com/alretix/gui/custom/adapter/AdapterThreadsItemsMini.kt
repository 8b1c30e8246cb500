/*
 * Shows a list of ThreadsItem entries as small cards, each with a title and a round photo loaded
 * asynchronously. setThreadsItems replaces the backing list, and onBindViewHolder fills a recycled
 * holder from it. Binding first shows a placeholder drawable, then starts a load. The photo URI
 * stored in the view's tag lets a late result for a row that has been rebound be dropped. Tapping
 * a card hands that row's item to the callback given at construction.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.entity.ThreadsItem
import com.alretix.util.Strings
import java.util.ArrayList

internal class AdapterThreadsItemsMini(val context: Context, val callback: Callback<ThreadsItem>) : RecyclerView.Adapter<AdapterThreadsItemsMini.ATIMVH>() {

    private var items: MutableList<ThreadsItem> = ArrayList()

    /**
     * Copies the given entries into the existing list after dropping the previous ones, so the
     * caller's list is not kept.
     */
    fun setThreadsItems(items: List<ThreadsItem>) {
        this.items.clear()
        this.items.addAll(items)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ATIMVH {
        val view = View.inflate(parent.context, R.layout.item_adapter_threads_items_mini, null)
        return ATIMVH(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ATIMVH, position: Int) {
        val item = items[holder.adapterPosition]
        holder.nameTv.text = item.title
        val photoUri = Strings.getThreadsItemPhoto(item, "thumb")

        // Resets to the placeholder so a recycled row does not keep showing the previous item's
        // photo while the new one loads.
        holder.photoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_inbox_create_chat_group))

        // The tag records which URI this row currently expects, and the load callback compares
        // against it before touching the view.
        holder.photoIv.tag = photoUri
        ImageLoaderManager(holder.itemView.context)
            .setDefaultImage(R.drawable.ic_inbox_create_chat_group)
            .setSource(photoUri)
            .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                override fun onLoaded(bitmap: Bitmap?) {
                    // Skip the result if the row has since been bound to another photo.
                    if (holder.photoIv.tag != photoUri) return
                    if (bitmap != null) {
                        holder.photoIv.setImageBitmap(bitmap)
                    } else holder.photoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_inbox_create_chat_group))
                }
            })

        // The listener captures the item of this bind, so rebinding the holder replaces it with
        // the new row's item.
        holder.card.setOnClickListener { callback.done(item) }
    }

    /**
     * Looks up the three views once at creation so each bind reuses them.
     */
    open class ATIMVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var card: CardView = itemView.findViewById(R.id.card_container)
        var photoIv: MaddogCircleImageView = itemView.findViewById(R.id.civ_photo)
        var nameTv: AppCompatTextView = itemView.findViewById(R.id.tv_name)
    }
}
