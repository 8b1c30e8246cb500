package com.alretix.gui.custom.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.gui.entity.ThreadsItem
import com.alretix.util.Strings

class ViewHolderChatListInbox(itemView: View) : ViewHolderChatListBase(itemView) {

    var card: CardView = itemView.findViewById(R.id.card_item_adapter_inbox)
    var ivPhoto: SquareImageView = itemView.findViewById(R.id.iv_item_adapter_inbox_image)
    var ivType: AppCompatImageView = itemView.findViewById(R.id.iv_item_adapter_inbox_type)
    var tvTitle: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_inbox_title)
    var tvSubtitle: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_inbox_subtitle)
    var counterTv: AppCompatTextView = itemView.findViewById(R.id.tv_counter)
    var layoutPhotoContainer: RelativeLayout = itemView.findViewById(R.id.lay_item_adapter_inbox_photo_container)
    var notifDisabledIndicatorIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_adapter_chat_list_notif_off)

    /**
     * Binds one thread row. Every view is set on each call because the holder is reused for other
     * threads.
     */
    override fun draw(context: Context, threadsItem: ThreadsItem, clickCallback: Callback<ThreadsItem>, longClickCallback: Callback<ThreadsItem>) {
        val resIdDrawable: Int
        val resIdColor: Int

        // Thread type decides the icon and the background color
        when(threadsItem.type) {
            // Types 1 and 2 share a color and differ only by icon. Any unlisted type gets the
            // error icon and color.
            1 -> {
                resIdDrawable = R.drawable.ic_inbox_type_chat_simple
                resIdColor = R.color.inbox_type_chat
            }
            2 -> {
                resIdDrawable = R.drawable.ic_inbox_type_chat_group
                resIdColor = R.color.inbox_type_chat
            }
            3 -> {
                resIdDrawable = R.drawable.ic_inbox_type_broadcast
                resIdColor = R.color.inbox_type_broadcast
            }
            4 -> {
                resIdDrawable = R.drawable.ic_inbox_type_event
                resIdColor = R.color.inbox_type_event
            }
            5 -> {
                resIdDrawable = R.drawable.ic_inbox_type_meeting
                resIdColor = R.color.inbox_type_meeting
            }
            else -> {
                resIdDrawable = R.drawable.ic_inbox_type_error
                resIdColor = R.color.inbox_type_error
            }
        }

        // The type icon is shown first, so a reused row never keeps the previous thread's photo
        // while the remote one loads.
        ivPhoto.setImageDrawable(AppCompatResources.getDrawable(context, resIdDrawable))

        val url = Strings.getThreadsItemPhoto(threadsItem, "medium")

        if (Strings.isStringImageUrl(url)) {
            ImageLoaderManager(itemView.context).setDefaultImage(resIdDrawable).setSource(url)
                .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                    override fun onLoaded(bitmap: Bitmap?) {
                        // A failed load (null bitmap) falls back to the same type icon.
                        if (bitmap != null) ivPhoto.setImageBitmap(bitmap)
                        else ivPhoto.setImageDrawable(AppCompatResources.getDrawable(context, resIdDrawable))
                    }
                })
        } else ivPhoto.setImageDrawable(AppCompatResources.getDrawable(context, resIdDrawable))

        ivType.setImageResource(resIdDrawable)
        layoutPhotoContainer.setBackgroundColor(ContextCompat.getColor(context, resIdColor))
        tvTitle.text = threadsItem.title
        tvSubtitle.text = chatListSubtitle(context, threadsItem)

        val counter: Int = threadsItem.counter
        counterTv.text = counter.toString()
        // INVISIBLE rather than GONE keeps the counter's space, so the row layout doesn't shift
        // when the count is zero.
        counterTv.visibility = if (counter > 0) View.VISIBLE else View.INVISIBLE

        notifDisabledIndicatorIv.visibility = if (threadsItem.isNotificationEnabled) View.GONE else View.VISIBLE

        card.setOnClickListener {
            clickCallback.done(threadsItem)
        }
        // Returning true consumes the long press, so the click callback does not also fire.
        card.setOnLongClickListener {
            longClickCallback.done(threadsItem)
            true
        }
    }
}

/**
 * Subtitle of a chat list row, which depends on the kind of the last message; the classic row
 * shows the same text.
 */
internal fun chatListSubtitle(context: Context, threadsItem: ThreadsItem): String? =
    when(threadsItem.typeLastMessage) {
        // A null last message is mapped to "<EMPTY>", so both null and that literal text show
        // the not-secured indicator.
        0 -> if (threadsItem.lastMessage ?: "<EMPTY>" != "<EMPTY>"){
            threadsItem.lastMessage
        } else context.getString(R.string.indicator_message_not_secured)
        // Types 1 and 5 both read as an image. Types 2 and 3 fall through to the new-item
        // text.
        1 -> context.getString(R.string.label_image)
        4 -> context.getString(R.string.label_video)
        5 -> context.getString(R.string.label_image)
        6 -> context.getString(R.string.label_voice_message)
        7 -> context.getString(R.string.label_file)
        8 -> context.getString(R.string.label_deleted_message)
        else -> context.getString(R.string.indicator_new_item)
    }
