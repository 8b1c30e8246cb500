/*
 * Shows archived message threads as rows with a title, a formatted date, a type icon and a photo,
 * and reports what the user does on a row through one callback as a Pair of action code and thread
 * item. A tap sends ACTION_SHOW_CONVERSATION; a long press opens a dialog whose first choice sends
 * ACTION_UNARCHIVE and whose second sends ACTION_DELETE. setCallback has to be called before any
 * row is tapped, because the handlers dereference the callback with !!. Photos load
 * asynchronously, and the view's tag lets a late result be dropped once the row shows another
 * thread.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.entity.ThreadsItem
import com.alretix.util.Strings

/**
 * / **************************************************************************************************
 * @Description: This class contains the threads of messages of the user
 * that have been archived
 * **************************************************************************************************
 */
class AdapterArchive(
        val context: Context,
        val items: List<ThreadsItem>
) : RecyclerView.Adapter<AdapterArchive.AAVH>() {
    /**
     * Action codes travel as the first element of the callback Pair, and the long-click dialog
     * maps its choice index to them explicitly.
     */
    companion object {
        const val ACTION_UNARCHIVE = 0
        const val ACTION_DELETE = 1
        const val ACTION_SHOW_CONVERSATION = 2
    }

    /**
     * Stays null until setCallback runs, so a tap or dialog choice before then throws.
     */
    private var callback: Callback<Pair<Int, ThreadsItem>>? = null

    fun setCallback(callback: Callback<Pair<Int, ThreadsItem>>) {
        this.callback = callback
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): AAVH {
        return AAVH(LayoutInflater.from(parent.context).inflate(R.layout.item_adapter_archive, parent, false))
    }

    override fun onBindViewHolder(
            holder: AAVH,
            position: Int
    ) {
        val item = items[holder.adapterPosition]

        // Set title and subtitle
        holder.titleTv.text = item.title
        holder.subtitleTv.text = Strings.parsePreviewImageDate(context, item.date)

        // Pick the icon for the thread type
        val resDrawable: Int = when (item.type) {
            1 -> R.drawable.ic_inbox_create_chat_simple
            2 -> R.drawable.ic_inbox_create_chat_group
            3 -> R.drawable.ic_inbox_type_broadcast
            else -> R.drawable.ic_inbox_create_chat_simple
        }
        holder.typeIv.setImageDrawable(AppCompatResources.getDrawable(context, resDrawable))
        // Find image of photo thumb
        val photoPath = Strings.getThreadsItemPhoto(item, "thumb")

        // Attach photo
        holder.photoCiv.setImageDrawable(AppCompatResources.getDrawable(context, resDrawable))
        // The tag records which path this row is waiting for, so a bitmap that arrives after the
        // holder has been rebound to another path is ignored in onLoaded.
        holder.photoCiv.tag = photoPath
        if (Strings.isStringImageUrl(photoPath)) {
            // A new loader is built on each bind; only paths that Strings.isStringImageUrl accepts
            // are fetched, and all others keep the type icon.
            ImageLoaderManager(holder.itemView.context).setSource(photoPath as String).loadImageAsync(object :ImageLoaderManager.OnImageLoaded{
                override fun onLoaded(bitmap: Bitmap?) {
                   // Skip the result if the row has since been bound to another photo.
                   if (holder.photoCiv.tag != photoPath) return
                   // A null bitmap puts the type icon back instead of leaving the placeholder set
                   // earlier.
                   if (bitmap != null){
                       holder.photoCiv.setImageBitmap(bitmap)
                   }else{
                       holder.photoCiv.setImageDrawable(AppCompatResources.getDrawable(context, resDrawable))
                   }
                }


            })
        } else holder.photoCiv.setImageDrawable(AppCompatResources.getDrawable(context, resDrawable))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class AAVH(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        lateinit var photoCiv: MaddogCircleImageView
        lateinit var typeIv: AppCompatImageView
        lateinit var titleTv: AppCompatTextView
        lateinit var subtitleTv: AppCompatTextView

        /**
         * Listeners are set once per holder and read adapterPosition when the event fires, so they
         * follow the holder as it is recycled; a tap while the position is NO_POSITION does
         * nothing.
         */
        init {
            // Reference to views
            photoCiv = itemView.findViewById(R.id.civ_photo)
            typeIv = itemView.findViewById(R.id.iv_type)
            titleTv = itemView.findViewById(R.id.tv_title)
            subtitleTv = itemView.findViewById(R.id.tv_subtitle)
            // The user click the item
            itemView.setOnClickListener { v -> if (adapterPosition != RecyclerView.NO_POSITION) callback!!.done(Pair.create(ACTION_SHOW_CONVERSATION, items.get(adapterPosition))) }
            // The user perform a long click
            itemView.setOnLongClickListener { v ->
                // The row's item is taken now: by the time an action is chosen, the row may be gone.
                val item = this@AdapterArchive.items.getOrNull(adapterPosition) ?: return@setOnLongClickListener true
                // Create a dialog for the action choice on the data item
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.titulo_seleccionar)
                // Array with the actions to be represented
                val items = context.resources.getStringArray(R.array.array_menu_actions_chat_archived)
                // Inside this block, items is the local string array, not the adapter's list;
                // choices other than 0 and 1 only close the dialog.
                builder.setItems(items) { dialog: DialogInterface, i: Int ->
                    if (i == 0) callback!!.done(Pair.create(ACTION_UNARCHIVE, item)) else if (i == 1) callback!!.done(Pair.create(ACTION_DELETE, item))
                    dialog.dismiss()
                }
                builder.show()
                // Returning true consumes the long press, so the tap listener does not also fire.
                true
            }
        }
    }


}
