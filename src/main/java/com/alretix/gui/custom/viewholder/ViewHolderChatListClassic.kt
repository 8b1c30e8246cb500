package com.alretix.gui.custom.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.entity.ThreadsItem
import com.alretix.util.Strings

/**
 * The "classic" chat list row: round photo, title, last message, unread counter and the
 * notifications-off mark, without the inbox style's coloured type block. It reads the same ids
 * as item_adapter_list_chat_big, from item_adapter_list_chat_classic.
 */
class ViewHolderChatListClassic(itemView: View) : ViewHolderChatListBase(itemView) {

    var card: View = itemView.findViewById(R.id.card_item_adapter_inbox)
    var ivPhoto: ImageView = itemView.findViewById(R.id.iv_item_adapter_inbox_image)
    var tvTitle: TextView = itemView.findViewById(R.id.tv_item_adapter_inbox_title)
    var tvSubtitle: TextView = itemView.findViewById(R.id.tv_item_adapter_inbox_subtitle)
    var counterTv: TextView = itemView.findViewById(R.id.tv_counter)
    var notifDisabledIndicatorIv: ImageView = itemView.findViewById(R.id.iv_item_adapter_chat_list_notif_off)

    override fun draw(context: Context, threadsItem: ThreadsItem, clickCallback: Callback<ThreadsItem>, longClickCallback: Callback<ThreadsItem>) {
        // The type icon stands in for a missing or failed photo.
        val resIdDrawable = when (threadsItem.type) {
            1 -> R.drawable.ic_inbox_type_chat_simple
            2 -> R.drawable.ic_inbox_type_chat_group
            3 -> R.drawable.ic_inbox_type_broadcast
            4 -> R.drawable.ic_inbox_type_event
            5 -> R.drawable.ic_inbox_type_meeting
            else -> R.drawable.ic_inbox_type_error
        }
        ivPhoto.setImageDrawable(AppCompatResources.getDrawable(context, resIdDrawable))

        val url = Strings.getThreadsItemPhoto(threadsItem, "thumb")
        // The tag ties a late photo to the thread it was asked for, as rows are reused.
        ivPhoto.tag = url
        if (Strings.isStringImageUrl(url)) {
            ImageLoaderManager(itemView.context).setDefaultImage(resIdDrawable).setSource(url)
                .loadImageAsyncRounded(object : ImageLoaderManager.OnImageLoaded {
                    override fun onLoaded(bitmap: Bitmap?) {
                        if (bitmap != null && ivPhoto.tag == url) ivPhoto.setImageBitmap(bitmap)
                    }
                })
        }

        tvTitle.text = threadsItem.title
        tvSubtitle.text = chatListSubtitle(context, threadsItem)

        val counter = threadsItem.counter
        counterTv.text = counter.toString()
        counterTv.visibility = if (counter > 0) View.VISIBLE else View.INVISIBLE

        notifDisabledIndicatorIv.visibility = if (threadsItem.isNotificationEnabled) View.GONE else View.VISIBLE

        card.setOnClickListener {
            clickCallback.done(threadsItem)
        }
        card.setOnLongClickListener {
            longClickCallback.done(threadsItem)
            true
        }
    }
}
