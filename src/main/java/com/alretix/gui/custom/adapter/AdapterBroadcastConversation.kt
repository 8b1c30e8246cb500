/*
 * Binds a list of chat messages into a RecyclerView, choosing one of two row layouts per message:
 * an image row when contentType is 1 and a text row for any other value. onCreateViewHolder
 * inflates the layout and wraps it in the matching holder subclass, and onBindViewHolder casts the
 * holder back by its view type and sends it to the image or text bind routine. Both routines call
 * isPreviousDayEqual, which compares a message with the one before it in the list so that a date
 * header appears only at the first message of each calendar day. Image rows load their bitmap
 * asynchronously through FilesManager and report taps to the supplied OnMessageClickListener.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.util.Strings

import java.util.Calendar

/**
 * messages is read by index on every count and bind call, so its size and order must match what
 * the RecyclerView was last notified of.
 */
class AdapterBroadcastConversation(val context: Context,
                                   val messages: List<ChatMessageModel>,
                                   val callback: OnMessageClickListener) :
        RecyclerView.Adapter<AdapterBroadcastConversation.BaseACCVH>() {

    /**
     * These values serve both as view types and as the contentType value that marks an image
     * message.
     */
    companion object {
        const val TYPE_OWNER_TEXT = 0
        const val TYPE_OWNER_IMAGE = 1
    }

    /**
     * Only contentType 1 maps to an image row; any other value, for example 0 or 5, falls back to
     * TYPE_OWNER_TEXT, so only these two view types ever reach onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        return when (message.contentType) {
            TYPE_OWNER_IMAGE -> TYPE_OWNER_IMAGE
            else -> TYPE_OWNER_TEXT
        }
    }

    /**
     * Layout and holder are picked from the same viewType, so each holder's findViewById lookups
     * run against the layout they expect.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseACCVH {
        val layoutType: Int = when (viewType) {
            TYPE_OWNER_IMAGE -> R.layout.item_chat_conversation_image
            else -> R.layout.item_chat_conversation_text_sender
        }
        val view = View.inflate(parent.context, layoutType, null)
        return when (viewType) {
            TYPE_OWNER_TEXT -> TextACCVH(view)
            TYPE_OWNER_IMAGE -> ImageACCVH(view)
            else -> BaseACCVH(view)
        }
    }

    override fun getItemCount(): Int = messages.size

    /**
     * The message is read through holder.adapterPosition instead of position. The when has no else
     * branch, and each cast relies on onCreateViewHolder having built TextACCVH for type 0 and
     * ImageACCVH for type 1.
     */
    override fun onBindViewHolder(holder: BaseACCVH, position: Int) {
        val message = messages[holder.adapterPosition]
        when (holder.itemViewType) {
            TYPE_OWNER_TEXT -> processTypeOwnerText(message, holder as TextACCVH)
            TYPE_OWNER_IMAGE -> processTypeOwnerImage(message, holder as ImageACCVH)
        }
    }

    /**
     * Every view is reset before loading starts, because a recycled holder may still show the
     * state of a message it was bound to earlier.
     */
    private fun processTypeOwnerImage(message: ChatMessageModel, holder: ImageACCVH) {
        holder.offlineIndicatorIv.visibility = View.GONE
        val isPreviousDateEquals = this.isPreviousDayEqual(message, holder.adapterPosition)
        holder.card.setCardBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimary))
        holder.spaceLeft.visibility = View.VISIBLE
        holder.spaceRight.visibility = View.GONE
        // name ~ photo
        holder.ownerNameTv.visibility = View.GONE
        holder.ownerNameTv.text = message.nameOwner
        holder.ownerNameTv.visibility = View.GONE
        holder.ownerPhotoIv.visibility = View.GONE
        // content ~ date
        holder.contentIv.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_image_photo_accent))
        holder.dateTv.text = Strings.parseChatConversationHour(this.context, message.date)
        holder.headerDateTv.visibility = if (isPreviousDateEquals) View.GONE else View.VISIBLE
        holder.headerDateTv.text = Strings.parseChatConversationDate(message.date)
        holder.loadingPbar.visibility = View.VISIBLE
        // The view is tagged with the message id so the async callback can tell whether this
        // holder was rebound while the load was running.
        holder.contentIv.setTag(R.id.iv_item_content, message.idMessage)
        // create image
        if (message.idMessage != null) {
            if (!message.idMessage.isEmpty()) {
                FilesManager.images(message.idMessage)
                        .callbackBitmap(object : Callback<Bitmap> {
                            override fun done(bitmap: Bitmap?) {
                                // If the holder was recycled for another message before this load
                                // finished, the tag no longer matches and the late bitmap is
                                // dropped, so the newer bind's spinner and image are left
                                // untouched.
                                if (holder.contentIv.getTag(R.id.iv_item_content) != message.idMessage) return
                                holder.loadingPbar.visibility = View.GONE
                                holder.contentIv.setImageBitmap(bitmap)
                            }})
                        .source(message.content)
                        .start(holder.itemView.context)
            }
        }
        // click
        holder.contentIv.setOnClickListener { callback.onClick(message, holder.contentIv) }
    }

    /**
     * A text row gets a header date that depends on the day change, the hour, and the styled
     * content, while the owner name and photo are hidden.
     */
    private fun processTypeOwnerText(message: ChatMessageModel, holder: TextACCVH) {
        val isPreviousDateEquals = this.isPreviousDayEqual(message, holder.adapterPosition)
        holder.headerDateTv.visibility = if (isPreviousDateEquals) View.GONE else View.VISIBLE
        holder.headerDateTv.text = Strings.parseChatConversationDate(message.date)
        holder.dateTv.text = Strings.parseChatConversationHour(this.context, message.date)
        holder.dateTv.visibility = View.VISIBLE
        // name
        holder.ownerNameTv.visibility = View.GONE
        holder.ownerPhotoIv.visibility = View.GONE
        // photo
        if (holder.ownerPhotoIv.visibility == View.VISIBLE) {
            if (Strings.isStringImageUrl(message.imageUrlOwner)) {
                ImageLoaderManager(holder.itemView.context)
                        .setDefaultImage(R.drawable.ic_person)
                        .setSource(message.imageUrlOwner)
                        .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                            override fun onLoaded(bitmap: Bitmap?) {
                                holder.ownerPhotoIv.setImageBitmap(bitmap)
                            }
                        })
            } else holder.ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(this.context, R.drawable.ic_person))
        }
        // content
        if (message.content == "<EMPTY>") {
            // Content equal to the literal marker "<EMPTY>" is not displayed; the bold not-secured
            // indicator string is shown in its place.
            holder.contentTv.text = Strings.CharSequenceStyle()
                    .addBold(context.getString(R.string.indicator_message_not_secured))
                    .build()
        } else {
            // Any other content is shown as-is with normal styling.
            val style = Strings.CharSequenceStyle()
            style.addNormal(message.content)
            holder.contentTv.text = style.build()
        }
    }

    /**
     * Returns false for position 0, so the first message always gets a header. Both timestamps are
     * read in the device's default time zone. A message at 23:50 followed by one at 00:10 the next
     * day gives false and a new header, while 08:00 and 22:00 on the same day give true. Year and
     * month are compared as well, so the same day of the month in different months does not count
     * as equal.
     */
    private fun isPreviousDayEqual(message: ChatMessageModel, currentPosition: Int): Boolean {
        if (currentPosition == 0) return false
        val previousDate = Calendar.getInstance().apply { this.timeInMillis = messages[currentPosition - 1].date }
        val currentDate = Calendar.getInstance().apply { this.timeInMillis = message.date }
        return previousDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
                && previousDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
                && previousDate.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Receives the tapped message together with the image view that was clicked.
     */
    interface OnMessageClickListener {
        fun onClick(message: ChatMessageModel, view: View)
    }

    /**
     * Holds the two date views that both layouts share, so the bind code can set hour and header
     * without knowing the row type; every inflated layout must contain tv_item_date and
     * tv_item_date_header.
     */
    open class BaseACCVH : RecyclerView.ViewHolder {
        var dateTv: AppCompatTextView
        var headerDateTv: AppCompatTextView

        constructor(itemView: View) : super(itemView) {
            dateTv = itemView.findViewById(R.id.tv_item_date)
            headerDateTv = itemView.findViewById(R.id.tv_item_date_header)
        }
    }

    open class TextACCVH : BaseACCVH {

        var card: CardView
        var ownerPhotoIv: MaddogCircleImageView
        var ownerNameTv: AppCompatTextView
        var contentTv: AppCompatTextView

        constructor(itemView: View) : super(itemView) {
            card = itemView.findViewById(R.id.card_item_adapter_chat)
            ownerPhotoIv = itemView.findViewById(R.id.iv_item_owner_photo)
            ownerNameTv = itemView.findViewById(R.id.tv_item_owner_name)
            contentTv = itemView.findViewById(R.id.tv_item_content)
        }
    }

    /**
     * Every id looked up here must exist in item_chat_conversation_image, since each field is
     * declared non-null and is assigned once in the constructor.
     */
    open class ImageACCVH : BaseACCVH {

        var card: CardView
        var spaceLeft: View
        var spaceRight: View
        var ownerPhotoIv: MaddogCircleImageView
        var ownerNameTv: AppCompatTextView
        var contentIv: SquareImageView
        var loadingPbar: ProgressBar
        var offlineIndicatorIv: AppCompatImageView

        constructor(itemView: View) : super(itemView) {
            card = itemView.findViewById(R.id.card_item_adapter_chat)
            spaceLeft = itemView.findViewById(R.id.space_left)
            spaceRight = itemView.findViewById(R.id.space_right)
            ownerPhotoIv = itemView.findViewById(R.id.iv_item_owner_photo)
            ownerNameTv = itemView.findViewById(R.id.tv_item_owner_name)
            contentIv = itemView.findViewById(R.id.iv_item_content)
            loadingPbar = itemView.findViewById(R.id.pbar_item_loading)
            offlineIndicatorIv = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
        }
    }
}
