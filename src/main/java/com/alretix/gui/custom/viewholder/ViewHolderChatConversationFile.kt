/*
 * Binds a chat row for a file message. draw fills the owner name and photo, time, day header, size
 * label, forwarded marker, reply preview and click handlers from the message, its predecessor and
 * the replied-to message. Holders are recycled, so draw first resets most visibilities, images and
 * listeners. It also tags views with the current message, so a late asynchronous image load is
 * dropped if the holder has been rebound meanwhile. The play button and label forward a click only
 * for a message with content and content type 7.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.util.Pair

import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.util.Strings

class ViewHolderChatConversationFile(meExtension: String, itemView: View) : ViewHolderChatConversationBase(meExtension, itemView) {

    /**
     * Receives chatMessage.content when the file button or label is tapped. While null, a tap only
     * reaches messageClickListener.
     */
    var callbackFile: Callback<String>? = null

    var dateTv: androidx.appcompat.widget.AppCompatTextView
    var headerDateTv: androidx.appcompat.widget.AppCompatTextView
    var ownerPhotoIv: MaddogCircleImageView
    var ownerNameTv: androidx.appcompat.widget.AppCompatTextView
    var playPauseBtn: androidx.appcompat.widget.AppCompatImageButton
    var labelTv: androidx.appcompat.widget.AppCompatTextView
    var loadingPbar: ProgressBar
    /**
     * Declared nullable and null-checked in draw, so the holder still binds when findViewById
     * finds no such view.
     */
    var offlineIndicatorIv: androidx.appcompat.widget.AppCompatImageView? = null
    var containerReplyFrom: LinearLayout
    var replySenderTv: androidx.appcompat.widget.AppCompatTextView
    var replyContentTextTv: androidx.appcompat.widget.AppCompatTextView
    var replyContentImageIv: androidx.appcompat.widget.AppCompatImageView
    var forwardedTv: androidx.appcompat.widget.AppCompatTextView

    /**
     * Views are looked up once per holder and reused on every draw call.
     */
    init {
        dateTv = itemView.findViewById(R.id.tv_item_date)
        headerDateTv = itemView.findViewById(R.id.tv_item_date_header)
        ownerPhotoIv = itemView.findViewById(R.id.iv_item_owner_photo)
        ownerNameTv = itemView.findViewById(R.id.tv_item_owner_name)
        playPauseBtn = itemView.findViewById(R.id.ib_item_adapter_chat_conversation_new_play)
        labelTv = itemView.findViewById(R.id.tv_item_adapter_chat_conversation_label)
        loadingPbar = itemView.findViewById(R.id.pbar_item_loading)
        offlineIndicatorIv = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
        containerReplyFrom = itemView.findViewById(R.id.layout_container_reply_text)
        replySenderTv = itemView.findViewById(R.id.tv_item_reply_owner)
        replyContentTextTv = itemView.findViewById(R.id.tv_item_reply_content_text)
        replyContentImageIv = itemView.findViewById(R.id.iv_item_reply_content_image)
        forwardedTv = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)
    }

    override fun showHeaderDate(wantVisible: Boolean) {
        // GONE removes the header from the layout instead of leaving a blank gap.
        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun draw(context: Context, chatMessage: ChatMessageModel, previousMessage: ChatMessageModel?, replyMessage: ChatMessageModel?,
        query: String, callbackExtension: Callback<String>?, callbackLongClick: Callback<ChatMessageModel>?, callbackPreviousMessage: Callback<ChatMessageModel>?, callbackImage: Callback<androidx.core.util.Pair<ChatMessageModel, ImageView>>?) {
        // Ownership is decided by comparing the owner's extension with meExtension; the user's own
        // messages are labelled with label_you.
        val isMyMessage = chatMessage.extensionOwner == meExtension
        val isOfflineContent = isOfflineMessage(chatMessage)
        val messageIsOfflineVisibility = if (isOfflineContent) View.VISIBLE else View.GONE

        // This is a var because a reply id without a supplied replyMessage later downgrades it to
        // GONE.
        var replyVisibility = if (chatMessage.replyMessageId.isNotEmpty()) View.VISIBLE else View.GONE

        if (offlineIndicatorIv != null) {
            offlineIndicatorIv!!.visibility = messageIsOfflineVisibility
        }

        ownerNameTv.text = if (isMyMessage) context.getString(R.string.label_you) else chatMessage.nameOwner

        // Name and photo are hidden only for a later message from the same owner; otherwise shown.
        if (previousMessage != null) {
            // adapterPosition is -1 while the holder is unbound, so an unbound holder also shows
            // the name. For example, at position 3 with the same owner as the previous message,
            // both views are hidden.
            if (adapterPosition > 0 && isPreviousMessageFromSameOwner(chatMessage, previousMessage)) {
                ownerNameTv.visibility = View.GONE
                ownerPhotoIv.visibility = View.GONE
            } else {
                ownerNameTv.visibility = View.VISIBLE
                ownerPhotoIv.visibility = View.VISIBLE
            }
        } else {
            ownerNameTv.visibility = View.VISIBLE
            ownerPhotoIv.visibility = View.VISIBLE
        }

        // The listener is set again on each bind so it captures the current message. A null owner
        // extension is sent as the literal "000000".
        ownerPhotoIv.setOnClickListener {
            if (callbackExtension != null) {
                callbackExtension.done(if (chatMessage.extensionOwner == null) "000000" else chatMessage.extensionOwner)
            }
        }

        // The placeholder is set before any async load, so a recycled holder never keeps the
        // previous owner's photo.
        ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
        // These tags are compared by reference in the load callbacks to detect a rebind.
        ownerPhotoIv.tag = chatMessage
        replyContentImageIv.tag = chatMessage
        // The remote photo is fetched only if the photo view is visible, the message has a URL,
        // and the URL is not the default threads photo.
        if (ownerPhotoIv.visibility == View.VISIBLE && chatMessage.hasUserImageUrl() && !Strings.isStringDefaultThreadsPhoto(chatMessage.imageUrlOwner)) {
            ImageLoaderManager(context)
                .setDefaultImage(R.drawable.ic_person_support_night)
                .setSource(chatMessage.imageUrlOwner)
                .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                    override fun onLoaded(loadedImage: Bitmap?) {
                        // If the holder was rebound to another message before the load finished,
                        // the result is discarded.
                        if (ownerPhotoIv.tag !== chatMessage) return
                        if (loadedImage != null) {
                            ownerPhotoIv.setImageBitmap(loadedImage)
                        } else {
                            ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
                        }
                    }
                })
        }

        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)
        // Unlike the hour text, the header date requires a non-null date and throws otherwise.
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date!!)
        // The original size text is preferred; an empty one falls back to the generic file label.
        if (chatMessage.contentSizeOriginal.isNotEmpty()) {
            labelTv.text = chatMessage.contentSizeOriginal
        } else {
            labelTv.setText(R.string.label_file)
        }

        // A null forward flag counts as not forwarded.
        val wasForwarded = chatMessage.forward ?: false
        forwardedTv.visibility = if (wasForwarded) View.VISIBLE else View.GONE

        // The reply preview is filled only when the message carries a reply id.
        if (replyVisibility == View.VISIBLE) {
            if (replyMessage != null) {

                val ownerName = if (replyMessage.extensionOwner == meExtension) context.getString(R.string.label_you) else replyMessage.nameOwner
                replySenderTv.text = ownerName

                // Reply preview label by content type
                val replyMessageContent = when (replyMessage.contentType) {
                    // Types 1 and 5 share the image label. Any type not listed shows the reply's
                    // raw content.
                    1 -> context.getString(R.string.label_image)
                    4 -> context.getString(R.string.label_video)
                    5 -> context.getString(R.string.label_image)
                    6 -> context.getString(R.string.label_voice_message)
                    7 -> context.getString(R.string.label_file)
                    else -> replyMessage.content
                }
                replyContentTextTv.text = replyMessageContent

                // Only type 1 gets a thumbnail; type 5 shows the label alone.
                if (replyMessage.contentType == 1) {
                    replyContentImageIv.visibility = View.VISIBLE
                    // Names ending in ".png" are loaded through FilesManager, keyed by the reply's
                    // id. Other names are read from local storage when present.
                    if (replyMessage.content.endsWith(".png")) {
                        FilesManager.images(replyMessage.idMessage)
                            .callbackBitmap(object : Callback<Bitmap> {
                                override fun done(bitmap: Bitmap?) {
                                    // The tag check keeps a late bitmap out of a holder now
                                    // showing a different message.
                                    if (replyContentImageIv.tag === chatMessage) replyContentImageIv.setImageBitmap(bitmap)
                                }
                            }).source(replyMessage.content)
                            .start(itemView.context)
                    } else {
                        // When the file is not in storage, a static placeholder is shown and
                        // nothing is loaded.
                        if (!FilesManager.images("").isImageInStorage(replyMessage.content)) {
                            replyContentImageIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                        } else {
                            val imageFile = FilesManager.images("").getFile(replyMessage.content)
                            ImageLoaderManager(context)
                                .setDefaultImage(R.drawable.ic_image_photo_black)
                                .setSource(imageFile.absolutePath)
                                .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                    override fun onLoaded(loadedImage: Bitmap?) {
                                        if (replyContentImageIv.tag === chatMessage) replyContentImageIv.setImageBitmap(loadedImage)
                                    }
                                })
                        }
                    }
                } else {
                    replyContentImageIv.visibility = View.GONE
                    // The text line is made visible again explicitly, in case an earlier use of
                    // this holder hid it.
                    replyContentTextTv.visibility = View.VISIBLE
                }
            } else {
                // A reply id whose message was not supplied hides the whole preview.
                replyVisibility = View.GONE
            }

            if (replyVisibility == View.VISIBLE && replyMessage != null) {
                // replyMessage is non-null here, so the tap always passes a real message to the
                // callback.
                containerReplyFrom.setOnClickListener { if (callbackPreviousMessage != null) callbackPreviousMessage.done(replyMessage) }
            }
        }

        // Visibility is applied after the possible downgrade above, so a reply id alone never
        // shows an empty preview.
        containerReplyFrom.visibility = replyVisibility

        // This is the default state: the spinner shows and the click handlers from a previous bind
        // are cleared.
        loadingPbar.visibility = View.VISIBLE
        playPauseBtn.setOnClickListener(null)
        labelTv.setOnClickListener(null)

        // For an empty content or any type other than 7, the spinner stays visible and taps do
        // nothing.
        if (chatMessage.content.isNotEmpty() && chatMessage.contentType == 7) {
            loadingPbar.visibility = View.GONE
            // callbackFile receives the content first, then the base listener receives the message
            // with no image view.
            playPauseBtn.setOnClickListener {
                if (callbackFile != null) {
                    callbackFile!!.done(chatMessage.content)
                }

                if (messageClickListener != null) {
                    // The explicit cast to ImageView? gives the Pair the type the listener
                    // expects.
                    messageClickListener!!.done(Pair.create(chatMessage, null as ImageView?))
                }
            }

            labelTv.setOnClickListener {
                if (callbackFile != null) {
                    callbackFile!!.done(chatMessage.content)
                }

                if (messageClickListener != null) {
                    messageClickListener!!.done(Pair.create(chatMessage, null as ImageView?))
                }
            }
        }
    }
}
